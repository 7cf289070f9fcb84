/*
 * Holds a material entry with a name, label, unit and type. Its amount and selection flag can be
 * changed after construction. There is no nutrient data, and it passes the SUROVINA item type to
 * BaseItem.
 */
package com.zenverel.appk.ingredients;

import com.zenverel.appk.common.BaseItem;

public class Material extends BaseItem
{
    private String name;
    private String displayName;
    private String unit;
    private IngredientType type;
    private float amount;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected;

    /**
     * With this constructor the amount stays at the float default of 0 until setAmount is called.
     */
    public Material(String name,
                    String displayName,
                    String unit,
                    IngredientType type) {
        super(name, displayName, ItemType.SUROVINA);

        this.name = name;
        this.displayName = displayName;
        this.unit = unit;
        this.type = type;
    }

    public Material(String name,
                    String displayName,
                    String unit,
                    IngredientType type, float amount) {
        super(name, displayName, ItemType.SUROVINA);

        this.name = name;
        this.displayName = displayName;
        this.unit = unit;
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Stores the value as given, with no parsing or range check, so negative amounts are kept.
     */
    public void setAmount(float amount)
    {
        this.amount = amount;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    public String getUnit() {
        return unit;
    }

    public float getAmount() {
        return amount;
    }

    public IngredientType getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }
}

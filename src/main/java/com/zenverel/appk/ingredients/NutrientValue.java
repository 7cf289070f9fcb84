/*
 * Holds one nutrient entry: its key, label, group, unit and a changeable amount. The key is passed
 * to BaseItem as the name, with the NUTRICNI_HODNOTA item type.
 */
package com.zenverel.appk.ingredients;

import com.zenverel.appk.common.BaseItem;

public class NutrientValue extends BaseItem
{
    private String displayName;
    private String key;
    private float amount;
    private String group;
    private String unit;

    public NutrientValue(String key, String displayName, float amount, String group, String unit) {
        super(key, displayName, ItemType.NUTRICNI_HODNOTA);

        this.key = key;
        this.displayName = displayName;
        this.amount = amount;
        this.group = group;
        this.unit = unit;
    }

    /**
     * NutrientTable.addAmount calls this with the old amount plus the new one to build a running
     * total.
     */
    public void setAmount(float amount)
    {
        this.amount = amount;
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    public String getGroup() {
        return group;
    }

    public String getUnit() {
        return unit;
    }

    public String getKey() {
        return key;
    }

    public float getAmount() {
        return amount;
    }
}

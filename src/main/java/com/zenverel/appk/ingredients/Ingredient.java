/*
 * Builds a recipe ingredient in one of three ways: from a Firestore document snapshot, from a bare
 * key as a placeholder, or from explicit values. Each way stores an id, label, unit, type, amount
 * and its own nutrient table. Amounts given as objects or strings are parsed from their string
 * form, and any failure gives 0. Only the snapshot constructor fills nutrients, adding each entry
 * of the "nutritions" map into a fresh zeroed NutrientTable. The LayoutManager and
 * RecipeRepository singletons supply localized strings and type lookup, so both must be ready
 * before any constructor runs.
 */
package com.zenverel.appk.ingredients;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.BaseItem;
import com.zenverel.appk.services.RecipeRepository;

import java.util.HashMap;
import java.util.Map;

public class Ingredient extends BaseItem
{
    private String name;
    private String displayName;
    private String unit;
    private IngredientType type;
    private float amount;
    private NutrientTable nutrients;

    public Ingredient(com.google.firebase.firestore.DocumentSnapshot documentSnapshot, Object amount) {
        // The label passed to BaseItem is read with the same localized key as displayName, so both
        // hold the same text.
        super(documentSnapshot.getId(), documentSnapshot.getString(
                LayoutManager.getInstance().getServiceHelper().getLocalizedNameKey()), ItemType.FULL_SUROVINA);

        this.name = documentSnapshot.getId();
        this.displayName = documentSnapshot.getString(LayoutManager.getInstance().
                getServiceHelper().getLocalizedNameKey());
        this.unit = documentSnapshot.getString("jednotka");
        this.type = RecipeRepository.getInstance().
                findIngredientType(documentSnapshot.getString("typ"));

        try{
            // A null amount throws on toString and is caught, so it becomes 0. "2.5" gives 2.5f,
            // but "2,5" fails here and gives 0, because only nutrient values get comma
            // replacement.
            this.amount = Float.parseFloat(amount.toString());
        }
        catch(Exception e){
            this.amount = 0f;
        }

        nutrients = new NutrientTable();
        Map<String, Object> map = (HashMap<String, Object>) documentSnapshot.get("nutritions");
        if(map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // For example, "1 234,5" becomes "1234.5" and is added as 1234.5f. Keys missing
                // from the table change nothing.
                try {
                    // values may use a decimal comma and contain whitespace
                    nutrients.addAmount(entry.getKey(), Float.parseFloat(entry.getValue().
                            toString().replace(",", ".").replaceAll("\\s+", "")));
                } catch (Exception e) {
                    // A bad entry is logged and skipped, so that nutrient keeps whatever it
                    // already held.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Placeholder for a key with no loaded document: the label is the not_loaded string, the unit
     * is fixed to "g", the type is looked up with an empty string, and all nutrients stay zero.
     */
    public Ingredient(String key, Object amount) {
        super(key, LayoutManager.getInstance().getString(R.string.not_loaded), ItemType.FULL_SUROVINA);

        this.name = key;
        this.displayName = LayoutManager.getInstance().getString(R.string.not_loaded);
        this.unit = "g";
        this.type = RecipeRepository.getInstance().findIngredientType("");

        try{
            this.amount = Float.parseFloat(amount.toString());
        }
        catch(Exception e){
            this.amount = 0f;
        }

        nutrients = new NutrientTable();
    }

    public Ingredient(String name, String displayName, float amount, String unit, IngredientType type) {
        super(name, displayName, ItemType.FULL_SUROVINA);

        this.name = name;
        this.displayName = displayName;
        this.amount = amount;
        this.unit = unit;
        this.type = type;

        nutrients = new NutrientTable();
    }

    /**
     * Same as the float constructor, but the amount is parsed from text; null or unparsable text
     * gives 0.
     */
    public Ingredient(String name, String displayName, String amount, String unit, IngredientType type) {
        super(name, displayName, ItemType.FULL_SUROVINA);

        this.name = name;
        this.displayName = displayName;
        try{
            this.amount = Float.parseFloat(amount);
        }
        catch(Exception e){
            this.amount = 0f;
        }
        this.unit = unit;
        this.type = type;

        nutrients = new NutrientTable();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Uses the same parse-or-zero rule as the constructors, so a failed update overwrites any
     * earlier amount with 0 rather than keeping it.
     */
    public void setAmount(Object amount)
    {
        try{
            this.amount = Float.parseFloat(amount.toString());
        }
        catch(Exception e){
            this.amount = 0f;
        }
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

    public NutrientTable getNutrients() {
        // The fallback table is not stored, so changes made to it are lost on the next call.
        return nutrients == null ? new NutrientTable() : nutrients;
    }

    public IngredientType getType() {
        return type;
    }
}

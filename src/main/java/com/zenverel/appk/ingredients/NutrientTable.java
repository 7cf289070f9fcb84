/*
 * Keeps a fixed, ordered list of 31 nutrient values that all start at zero. They are grouped as
 * proximates, minerals, vitamins and lipids, and their labels come from app string resources.
 * Ingredient fills a table through addAmount while reading a document, and readers get the live
 * list from getNutrients. The constructor uses the LayoutManager instance as its Context for
 * string lookup, so that instance must exist first.
 */
package com.zenverel.appk.ingredients;

import android.content.Context;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;

import java.util.LinkedList;

public class NutrientTable
{
    /**
     * Insertion order is kept and is the order getNutrients returns: 7 proximates, 7 minerals, 12
     * vitamins, then 5 lipids.
     */
    private LinkedList<NutrientValue> nutrients;

    public NutrientTable() {

        Context context = LayoutManager.getInstance();
        nutrients = new LinkedList<>();

        // Both energy entries use the same label and differ only by key and unit, kJ or kcal.
        nutrients.add(new NutrientValue("energy_kj", context.getString(R.string.energy), 0, "proximates", "kJ"));
        nutrients.add(new NutrientValue("energy_kcal", context.getString(R.string.energy), 0, "proximates", "kcal"));
        nutrients.add(new NutrientValue("protein", context.getString(R.string.protein), 0, "proximates", "g"));
        nutrients.add(new NutrientValue("fat", context.getString(R.string.fat), 0, "proximates", "g"));
        nutrients.add(new NutrientValue("carbs", context.getString(R.string.carbs), 0, "proximates", "g"));
        nutrients.add(new NutrientValue("fiber", context.getString(R.string.fiber), 0, "proximates", "g"));
        nutrients.add(new NutrientValue("sugars", context.getString(R.string.sugars), 0, "proximates", "g"));

        // Keys must match incoming map keys exactly and case-sensitively, since addAmount compares
        // them with equals.
        nutrients.add(new NutrientValue("ca", context.getString(R.string.ca), 0, "minerals", "mg"));
        nutrients.add(new NutrientValue("fe", context.getString(R.string.fe), 0, "minerals", "mg"));
        nutrients.add(new NutrientValue("mg", context.getString(R.string.mg), 0, "minerals", "mg"));
        nutrients.add(new NutrientValue("p", context.getString(R.string.p), 0, "minerals", "mg"));
        nutrients.add(new NutrientValue("k", context.getString(R.string.k), 0, "minerals", "mg"));
        nutrients.add(new NutrientValue("na", context.getString(R.string.na), 0, "minerals", "mg"));
        nutrients.add(new NutrientValue("zn", context.getString(R.string.zn), 0, "minerals", "mg"));

        nutrients.add(new NutrientValue("c", context.getString(R.string.c), 0, "vitamins", "mg"));
        nutrients.add(new NutrientValue("thiamin", context.getString(R.string.thiamin), 0, "vitamins", "mg"));
        nutrients.add(new NutrientValue("riboflavin", context.getString(R.string.riboflavin), 0, "vitamins", "mg"));
        nutrients.add(new NutrientValue("niacin", context.getString(R.string.niacin), 0, "vitamins", "mg"));
        nutrients.add(new NutrientValue("b6", context.getString(R.string.b6), 0, "vitamins", "mg"));
        nutrients.add(new NutrientValue("folate", context.getString(R.string.folate), 0, "vitamins", "ug"));
        nutrients.add(new NutrientValue("b12", context.getString(R.string.b12), 0, "vitamins", "ug"));
        nutrients.add(new NutrientValue("a", context.getString(R.string.a), 0, "vitamins", "ug"));
        // This key is written with a hyphen while most other multi-word keys use underscores, so
        // incoming data must match that spelling.
        nutrients.add(new NutrientValue("a-iu", context.getString(R.string.a_iu), 0, "vitamins", "iu"));
        nutrients.add(new NutrientValue("vit_e", context.getString(R.string.vit_e), 0, "vitamins", "iu"));
        nutrients.add(new NutrientValue("d", context.getString(R.string.d), 0, "vitamins", "iu"));
        nutrients.add(new NutrientValue("vit_k", context.getString(R.string.vit_k), 0, "vitamins", "ug"));

        nutrients.add(new NutrientValue("fat_saturated", context.getString(R.string.fat_saturated), 0, "lipids", "g"));
        nutrients.add(new NutrientValue("fat_monosaturated", context.getString(R.string.fat_monosaturated), 0, "lipids", "g"));
        nutrients.add(new NutrientValue("fat_polyunsaturated", context.getString(R.string.fat_polyunsaturated), 0, "lipids", "g"));
        nutrients.add(new NutrientValue("fat_trans", context.getString(R.string.fat_trans), 0, "lipids", "g"));
        nutrients.add(new NutrientValue("cholesterol", context.getString(R.string.cholesterol), 0, "lipids", "mg"));
    }

    /**
     * Returns the internal list itself, not a copy, so callers that change entries change this
     * table.
     */
    public LinkedList<NutrientValue> getNutrients() {
        return nutrients;
    }

    // adds to the first nutrient with the given key; unknown keys are ignored
    public void addAmount(String key, float amount){
        // Linear scan over all entries on every call, which is 31 comparisons at most.
        for(NutrientValue value : nutrients){
            if(value.getKey().equals(key)){
                // Adds rather than replaces: two calls for "protein" with 3.2 and 1.8 leave 5.0.
                value.setAmount(value.getAmount() + amount);
                // Keys in this list are unique, so stopping at the first match updates exactly one
                // entry.
                break;
            }
        }
    }
}

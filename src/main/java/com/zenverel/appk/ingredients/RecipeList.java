/*
 * Stores a list label and recipe ids. The id list is created on the first add when none was given.
 */
package com.zenverel.appk.ingredients;

import java.util.ArrayList;

/**
 * A saved recipe list: its name (label) and the ids of its recipes (tags). Tags may be null;
 * getRecipeIds then returns a new empty list that is not stored.
 */
public class RecipeList
{
    private String label;
    private ArrayList<String> tags;

    public RecipeList(String label, ArrayList<String> tags) {
        this.label = label;
        this.tags = tags;
    }

    public String getLabel() {
        return label;
    }

    public void addRecipeId(String tag){
        // A list given at construction is added to directly, so the caller's list sees the new id.
        if(tags == null)
            tags = new ArrayList<>();

        // Duplicates are not checked, so the same id can be stored twice.
        tags.add(tag);
    }

    public ArrayList<String> getRecipeIds() {
        return tags == null ? new ArrayList<>() : tags;
    }

    public void removeRecipeId(String tag){
        if(tags != null)
            tags.remove(tag);
    }
}

package com.zenverel.appk.ingredients;

import java.util.ArrayList;

/**
 * A saved recipe list: its name (label) and the ids of its recipes. The ids may be null; getTags
 * then returns a new empty list that is not stored.
 */
public class Category
{
    private String label;
    private ArrayList<String> recipeIds;

    public Category(String label, ArrayList<String> recipeIds) {
        this.label = label;
        this.recipeIds = recipeIds;
    }

    public String getLabel() {
        return label;
    }

    public void addTag(String recipeId){
        if(recipeIds == null)
            recipeIds = new ArrayList<>();

        recipeIds.add(recipeId);
    }

    public ArrayList<String> getTags() {
        return recipeIds == null ? new ArrayList<>() : recipeIds;
    }

    public void removeTag(String recipeId){
        if(recipeIds != null)
            recipeIds.remove(recipeId);
    }
}

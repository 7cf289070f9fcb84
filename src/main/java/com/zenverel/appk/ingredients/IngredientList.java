/*
 * Gives a titled group of entries for display, each group holding one of two entry kinds.
 */
package com.zenverel.appk.ingredients;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds either materials grouped under one ingredient type, or recipe items. The field the chosen
 * constructor skips stays null.
 */
public class IngredientList {
    private String title;

    private String typeId;

    private List<Material> items;

    private LinkedList<RecipeItem> recipeItems;

    public IngredientList(String title, String typeId, List<Material> items){
        this.title = title;

        this.typeId = typeId;
        this.items = items;
    }

    public IngredientList(String title, LinkedList<RecipeItem> recipeItems){
        this.title = title;
        this.recipeItems = recipeItems;
    }


    public LinkedList<RecipeItem> getRecipeItems() {
        return recipeItems;
    }

    /**
     * Works only on a list built with the Material constructor. The list passed there is stored as
     * given and is changed in place.
     */
    public void addItem(Material item){
        items.add(item);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the type id from the Material constructor, or null for a list of recipe items.
     */
    public String getNote() {
        return typeId;
    }

    public List<Material> getItems() {
        return items;
    }

}

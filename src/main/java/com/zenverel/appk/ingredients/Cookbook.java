/*
 * Holds one cookbook's fields and converts its categories into selector rows. The constructor
 * leaves the label null and the coming-soon flag false until their setters are called. The
 * category list is kept as the reference passed in, so the constructor, setItems and getItems all
 * share one list with the caller.
 */
package com.zenverel.appk.ingredients;

import com.zenverel.appk.components.SelectorItem;

import java.util.LinkedList;
import java.util.List;

/**
 * A cookbook: its id (name), display name (code), description (label), categories (items), a
 * coming-soon flag and its sort order, which is stored as given.
 */
public class Cookbook {
    private String name;
    private String code;
    private LinkedList<CookbookCategory> items;
    private String label;
    private boolean comingSoon;
    private int order;

    public Cookbook(String name, String code, LinkedList<CookbookCategory> items, int order){
        this.name = name;
        this.code = code;
        // Stores the caller's list itself, so later changes on either side are visible to both.
        this.items = items;
        this.order = order;
    }

    public String getLabel() {
        return label;
    }

    public void setItems(LinkedList<CookbookCategory> items) {
        this.items = items;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setComingSoon(boolean comingSoon) {
        this.comingSoon = comingSoon;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public LinkedList<CookbookCategory> getItems() {
        return items;
    }

    /**
     * Builds a new list on each call, with one row per item in order, keyed by the item's key.
     * items must not be null.
     */
    public List<SelectorItem> toRows() {
        List<SelectorItem> list = new LinkedList<>();
        for (CookbookCategory cb:items) {
            // Example: a category with key "a" and name "Soups" becomes a row labelled "Soups"
            // that reports "a".
            SelectorItem category = new SelectorItem(cb.getName(), cb.getKey());
            list.add(category);
        }
        return list;
    }

    public int getOrder() {
        return order;
    }

    public boolean isComingSoon() {
        return comingSoon;
    }
}

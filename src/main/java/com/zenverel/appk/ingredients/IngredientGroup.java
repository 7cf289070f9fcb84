package com.zenverel.appk.ingredients;

import com.zenverel.appk.components.SelectorItem;

import java.util.LinkedList;
import java.util.List;

/**
 * A cookbook: its id (name), display name (code), description (label), categories (items), a
 * coming-soon flag (expanded) and its sort position (count), which is stored as given.
 */
public class IngredientGroup {
    private String name;
    private String code;
    private LinkedList<Category2> items;
    private String description;
    private boolean comingSoon;
    private int order;

    public IngredientGroup(String name, String code, LinkedList<Category2> items, int order){
        this.name = name;
        this.code = code;
        this.items = items;
        this.order = order;
    }

    public String getLabel() {
        return description;
    }

    public void setItems(LinkedList<Category2> items) {
        this.items = items;
    }

    public void setLabel(String description) {
        this.description = description;
    }

    public void setExpanded(boolean comingSoon) {
        this.comingSoon = comingSoon;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public LinkedList<Category2> getItems() {
        return items;
    }

    /**
     * Builds a new list on each call, with one row per item in order, keyed by the item's key.
     * items must not be null.
     */
    public List<SelectorItem> toRows() {
        List<SelectorItem> list = new LinkedList<>();
        for (Category2 category:items) {
            list.add(new SelectorItem(category.getName(), category.getKey()));
        }
        return list;
    }

    public int getCount() {
        return order;
    }

    public boolean isExpanded() {
        return comingSoon;
    }
}

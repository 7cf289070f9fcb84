package com.zenverel.appk.ingredients;

import com.zenverel.appk.components.SelectorItem;

import java.util.LinkedList;
import java.util.List;

/**
 * Named group of Category2 entries. count is stored as given and is not derived from the items.
 */
public class IngredientGroup {
    private String name;
    private String code;
    private LinkedList<Category2> items;
    private String label;
    private boolean expanded;
    private int count;

    public IngredientGroup(String name, String code, LinkedList<Category2> items, int count){
        this.name = name;
        this.code = code;
        this.items = items;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setItems(LinkedList<Category2> items) {
        this.items = items;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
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
        for (Category2 cb:items) {
            SelectorItem category = new SelectorItem(cb.getName(), cb.getKey());
            list.add(category);
        }
        return list;
    }

    public int getCount() {
        return count;
    }

    public boolean isExpanded() {
        return expanded;
    }
}

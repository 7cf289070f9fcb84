/*
 * Abstract list item holding a name, a label and an ItemType, all fixed at construction. By
 * default the title is the name and the subtitle is the label; subclasses can override either one.
 */
package com.zenverel.appk.common;

public abstract class BaseItem {

    public enum ItemType{
        CONTENT_HEADER,
        RECEPT,
        SUROVINA,
        FULL_SUROVINA,
        NUTRICNI_HODNOTA
    }

    private String name;
    private ItemType type;
    private String label;

    public BaseItem(String name, String label, ItemType type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ItemType getItemType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return name;
    }

    public String getSubtitle() {
        return label;
    }
}

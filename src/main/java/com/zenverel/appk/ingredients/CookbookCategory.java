/*
 * Stores a category's id and display name; getKey and getId return the same field, so selector
 * rows report the id.
 */
package com.zenverel.appk.ingredients;

/**
 * A category inside a cookbook: its id (the key) and its display name.
 */
public class CookbookCategory {
    private String id;
    private String name;

    public CookbookCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return id;
    }
}

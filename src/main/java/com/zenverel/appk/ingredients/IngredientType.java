/*
 * Holds an ingredient type's name, id and order. All three are set once in the constructor and
 * never changed.
 */
package com.zenverel.appk.ingredients;

public class IngredientType {
    private String name;
    private String id;
    private int order;

    public IngredientType(String name, String id, int order) {
        this.name = name;
        this.id = id;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }
}

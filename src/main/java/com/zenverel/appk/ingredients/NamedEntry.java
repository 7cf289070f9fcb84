/*
 * Pairs a name with a count, both fixed at construction.
 */
package com.zenverel.appk.ingredients;

public class NamedEntry {
    private String name;
    private int count;

    public NamedEntry(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}

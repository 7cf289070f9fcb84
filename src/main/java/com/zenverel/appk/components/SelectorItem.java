/*
 * Immutable label–value pair. CookTimeDialog gives both the same number, while Cookbook.toRows
 * uses a category's name and key.
 */
package com.zenverel.appk.components;

/**
 * One row of a {@link Selector}: the label is shown, the value is what the selector reports.
 */
public class SelectorItem {

    private final String label;
    private final String value;

    public SelectorItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}

package com.zenverel.appk.ingredients;

import java.util.ArrayList;

/**
 * Tags may be null; getTags then returns a new empty list that is not stored.
 */
public class Category
{
    private String label;
    private ArrayList<String> tags;

    public Category(String label, ArrayList<String> tags) {
        this.label = label;
        this.tags = tags;
    }

    public String getLabel() {
        return label;
    }

    public void addTag(String tag){
        if(tags == null)
            tags = new ArrayList<>();

        tags.add(tag);
    }

    public ArrayList<String> getTags() {
        return tags == null ? new ArrayList<>() : tags;
    }

    public void removeTag(String tag){
        if(tags != null)
            tags.remove(tag);
    }
}

/*
 * A RECEPT list entry that keeps its own title and subtitle and overrides BaseItem's getters to
 * return them. Because of this, setTitle and setSubtitle change what the getters report.
 */
package com.zenverel.appk.ingredients;

import com.zenverel.appk.common.BaseItem;

public class RecipeItem extends BaseItem{
    private String title;
    private String subtitle;
    private String cookbookId;
    private String categoryId;

    public RecipeItem(String title, String subtitle,String cookbookId, String categoryId) {
        super(title,subtitle, ItemType.RECEPT);
        this.title = title;
        this.subtitle = subtitle;
        this.cookbookId = cookbookId;
        this.categoryId = categoryId;
    }


    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Replaces the category id returned by getNote.
     */
    public void setNote(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * getImage returns the cookbook id and getNote returns the category id, following the
     * constructor's argument order.
     */
    public String getImage() {

        return cookbookId;
    }

    public String getNote() {

        return categoryId;
    }
}

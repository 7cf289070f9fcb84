/*
 * A CONTENT_HEADER list item carrying a header text and a click listener. BaseItem gets an empty
 * title and the text as subtitle, and getSubtitle returns the same text.
 */
package com.zenverel.appk.ingredients;

import android.view.View;

import com.zenverel.appk.common.BaseItem;

public class ContentHeader extends BaseItem {
    private String text;

    private View.OnClickListener listener;

    public ContentHeader(String text,View.OnClickListener listener) {
        super("", text, ItemType.CONTENT_HEADER);
        this.text = text;
        this.listener = listener;
    }

    @Override
    public String getSubtitle() {
        return text;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}

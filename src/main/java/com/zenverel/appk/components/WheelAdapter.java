/*
 * Feeds labels to a WheelView and tells it, through a single callback, when setData replaces them.
 */
package com.zenverel.appk.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels shown by a {@link WheelView}. Setting new data tells the attached view to redraw.
 */
public class WheelAdapter {

    private List<String> data = new ArrayList<>();
    private Runnable onDataChanged;

    public WheelAdapter() {
    }

    public void setData(List<String> data) {
        // Stores a copy, so later changes to the caller's list reach the wheel only through
        // another setData call.
        this.data = new ArrayList<>(data);
        if (onDataChanged != null) {
            onDataChanged.run();
        }
    }

    public int getItemCount() {
        return data.size();
    }

    public String getItem(int position) {
        return data.get(position);
    }

    /**
     * Set by the {@link WheelView} the adapter is attached to.
     */
    void setOnDataChangedListener(Runnable listener) {
        // Only one listener is held. A view that gives up the adapter passes null here to detach.
        onDataChanged = listener;
    }
}

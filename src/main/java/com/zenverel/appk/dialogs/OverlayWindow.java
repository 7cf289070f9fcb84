/*
 * Base for full-screen overlays: a ConstraintLayout that fills its parent and registers itself
 * with the activity through addOverlay. Registration happens inside the constructor, before any
 * subclass constructor body runs. Subclasses add their content through setWindowContent, and close
 * removes the overlay again.
 */
package com.zenverel.appk.dialogs;

import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenverel.appk.BaseActivity;

public abstract class OverlayWindow extends ConstraintLayout
{
    private BaseActivity activity;

    public OverlayWindow(BaseActivity activity)
    {
        super(activity);
        this.activity = activity;

        setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        activity.addOverlay(this);

    }

    /**
     * Undoes the constructor's addOverlay. An override must still reach removeOverlay.
     */
    public void close()
    {
        activity.removeOverlay(this);
    }

    /**
     * A LinearLayout is added with whatever layout params it already has, while a ConstraintLayout
     * is stretched to fill the overlay.
     */
    public void setWindowContent(LinearLayout window)
    {
        addView(window);
    }

    public void setWindowContent(ConstraintLayout window)
    {
        addView(
                window,
                new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
    }


}

/*
 * Builds a duration picker from the create-timer layout: two selectors receive the same list of
 * sixty numeric items and start at the given time's hours and minutes. On submit, both selected
 * values are parsed into a new CookTime for the listener. setup() is called only after the
 * content, icon and submit action have been set.
 */
package com.zenverel.appk.dialogs;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.ingredients.CookTime;

import java.util.LinkedList;

/**
 * Picks a cooking duration in hours and minutes and hands it to the listener on submit.
 */
public class CookTimeDialog extends BaseDialog
{
    protected CookTimeDialog(BaseActivity activity, CookTime currentTime, CookTimeDialog.DurationListener listener)
    {
        super(activity, activity.getString(R.string.cooking_time));

        // A missing time starts both pickers at 0.
        if(currentTime == null)
        {
            currentTime = new CookTime(0, 0);
        }

        iconRes = R.mipmap.timer;

        LinearLayout content =
                (LinearLayout) ViewGroup.inflate(activity, R.layout.modal_create_timer, null);

        setDialogContent(content);

        LinkedList<SelectorItem> units = new LinkedList<>();

        // Items run "0" to "59" in order, so an item's index equals its value. That lets
        // getHours() and getMinutes() serve directly as start indexes. Hours use the same 0–59
        // range.
        for(int i = 0; i < 60; i++)
        {
            units.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        }

        Selector hours = findViewById(R.id.hours);
        Selector minutes = findViewById(R.id.minutes);

        // Both selectors are passed the same list instance.
        hours.setItems(units, currentTime.getHours());
        minutes.setItems(units, currentTime.getMinutes());

        onSubmit = () ->
        {
            // Selected values are the strings built above, so parseInt always gets a whole number
            // from 0 to 59.
            listener.onDurationSelected(
                    new CookTime(Integer.parseInt(hours.getSelectedValue()),
                            Integer.parseInt(minutes.getSelectedValue())));
        };

        setup();
    }

    @FunctionalInterface
    public interface DurationListener
    {
        void onDurationSelected(CookTime time);
    }

    /**
     * Left empty because the content is built in the constructor.
     */
    @Override
    protected void populate()
    {
    }

}

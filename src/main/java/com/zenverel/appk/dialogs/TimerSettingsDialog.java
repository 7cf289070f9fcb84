/*
 * Lets the user set a cooking timer's length and the number of notifications that split it, then
 * starts the timer through LayoutManager on submit. Two pages, switched by the next and back
 * buttons, hold the hour and minute selectors and the notify-count selector. The notify page shows
 * a preview of the interval between notifications. The preset CookTime is both the first selection
 * and the shortest length the selectors accept. onSubmit reads selector fields that populate
 * assigns, so it depends on populate having run first.
 */
package com.zenverel.appk.dialogs;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.AppearanceManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TimerSettingsDialog extends BaseDialog {

    private BaseActivity activity;
    /**
     * The length passed in; the selectors start at it and snap back whenever a choice falls below
     * it.
     */
    private CookTime presetTime;
    /**
     * hoursSelector and minutesSelector are assigned in populate and read by onSubmit.
     */
    private Selector hoursSelector;
    private Selector minutesSelector;
    private Selector notifyTimesSelector;

    protected TimerSettingsDialog(BaseActivity activity, RecipeItem recipeItem, CookTime cookTime, int step, String timerLabel) {
        super(activity, activity.getString(R.string.add_timer));
        this.activity = activity;
        this.presetTime = cookTime;
        this.iconRes = R.mipmap.timer;

        /* Set on submit */
        this.onSubmit = () -> {
            /* We need to create Cook TIme value */
            CookTime time = new CookTime(0, 0, 0);
            // The hours and minutes come from the selectors' chosen values, not from the preset.
            time.setHours(hoursSelector.getSelectedValue());
            time.setMinutes(minutesSelector.getSelectedValue());

            if(LayoutManager.getInstance() != null) {
                // The notify count is the selector position plus one: position 0 means 1
                // notification, position 30 means 31.
                LayoutManager.getInstance().startRecipeTimer(recipeItem, notifyTimesSelector.getCurrentItemPosition() + 1, time, step, timerLabel);
            }
        };

        this.setDialogContent((LinearLayout) ViewGroup.inflate(activity, R.layout.modal_timer_settings, null));
        setup();
    }


    /**
     * Previews one interval: the selected total length divided by numOfSets, shown as hours and
     * minutes.
     */
    private void updateNotifyTimes(int numOfSets){
        TextView hourText = this.findViewById(R.id.timer_settings_notify_hours);
        TextView minutesText = this.findViewById(R.id.timer_settings_notify_minutes);
        Selector hourSelector = this.findViewById(R.id.timer_settings_hours);
        Selector minuteSelector = this.findViewById(R.id.timer_settings_minutes);
        // A zero count is skipped, which avoids dividing by zero; the callers pass a selected
        // value plus one.
        if(numOfSets != 0){
            // Integer division drops any remainder; for example, 1 h 40 m over 3 sets is 100 / 3 =
            // 33 minutes.
            int totalMinutes = ((Integer.parseInt(hourSelector.getSelectedValue()) * 60) + Integer.parseInt(minuteSelector.getSelectedValue())) / numOfSets;

            int hours = 0;
            int minutes = totalMinutes;

            // Splits the total into whole hours and leftover minutes; for example, 150 gives 2
            // hours and 30 minutes.
            if (totalMinutes > 60) {
                minutes = totalMinutes % 60;
                hours = (totalMinutes - minutes) / 60;
            }

            hourText.setText(String.format(Locale.getDefault(), "%d", hours));
            minutesText.setText(String.format(Locale.getDefault(), "%d", minutes));
        }
    }


    @Override
    protected void populate() {
        LinearLayout timerLayout = this.findViewById(R.id.timer_settings_timer_layout);
        hoursSelector = this.findViewById(R.id.timer_settings_hours);
        minutesSelector = this.findViewById(R.id.timer_settings_minutes);
        Button next = this.findViewById(R.id.timer_settings_set_notify_submit);
        Button back = this.findViewById(R.id.timer_settings_back);
        next.setTypeface(AppearanceManager.getInstance(activity).getCondensedBoldFont());
        back.setTypeface(AppearanceManager.getInstance(activity).getCondensedBoldFont());

        LinearLayout notifyLayout = this.findViewById(R.id.timer_settings_notify_layout);
        notifyTimesSelector = this.findViewById(R.id.timer_settings_notify_times);

        /* Update note time */
        ((TextView) this.findViewById(R.id.timer_settings_notify_hours)).setText("");
        ((TextView) this.findViewById(R.id.timer_settings_notify_minutes)).setText("");

        /* Prepare selector items */
        List<SelectorItem> hours = new LinkedList<>();
        // In all three lists an item's position equals its numeric value, so the preset's hours
        // and minutes can be used directly as positions.
        for(int i = 0; i <= 24; i++){
            hours.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        }

        List<SelectorItem> minutes = new LinkedList<>();
        // Minutes run from 0 to 60, which is 61 items.
        for(int i = 0; i <= 60; i++){
            minutes.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        }


        List<SelectorItem> notifyInt = new LinkedList<>();
        // Notify values run from 0 to 30; the listeners add one, giving 1 to 31 notifications.
        for(int i = 0; i <= 30; i++){
            notifyInt.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        }

        /* Configure suvmit */
        next.setOnClickListener(v -> {
            // Next moves to the notify page and back returns to the length page; only one of the
            // two buttons is visible at a time.
            timerLayout.setVisibility(View.GONE);
            notifyLayout.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            next.setVisibility(View.GONE);
        });

        /* Handle back */
        back.setOnClickListener(v -> {
            timerLayout.setVisibility(View.VISIBLE);
            notifyLayout.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            next.setVisibility(View.VISIBLE);
        });

        /* Configure hours and default values */
        hoursSelector.setItems(hours, presetTime.getHours());
        hoursSelector.setSelectedItemPosition(presetTime.getHours());
        hoursSelector.setOnItemSelectedListener((selector, position, value) -> {
            // An hour below the preset restores both the preset hours and the preset minutes, so
            // the preset is a floor.
            if(position < presetTime.getHours()){
                hoursSelector.setSelectedItemPosition(presetTime.getHours());
                minutesSelector.setSelectedItemPosition(presetTime.getMinutes());
            }else{
                updateNotifyTimes(Integer.parseInt(notifyTimesSelector.getSelectedValue()) + 1);
            }
        });

        /* Configure minutes */
        minutesSelector.setItems(minutes, presetTime.getMinutes());
        minutesSelector.setSelectedItemPosition(presetTime.getMinutes());
        minutesSelector.setOnItemSelectedListener((selector, position, value) -> {
            Log.d("minutes_position", hoursSelector.getCurrentItemPosition() + ":" + position + " of " + presetTime.getHours() + presetTime.getMinutes());
            // Minutes below the preset snap back only while the hour is at or below the preset;
            // for example, with a preset of 1 h 30 m, choosing 2 h then 10 m is allowed.
            if(position < presetTime.getMinutes() && hoursSelector.getCurrentItemPosition() <= presetTime.getHours()){
                minutesSelector.setSelectedItemPosition(presetTime.getMinutes());
            }else{
                updateNotifyTimes(Integer.parseInt(notifyTimesSelector.getSelectedValue()) + 1);
            }
        });

        /* Configure notify times */
        notifyTimesSelector.setItems(notifyInt, 0);
        notifyTimesSelector.setOnItemSelectedListener((selector, position, value) -> {
            /* Set times */
            updateNotifyTimes(Integer.parseInt(value) + 1);
        });


        // Each populate opens on the length page.
        timerLayout.setVisibility(View.VISIBLE);
        notifyLayout.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        next.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows the running cooking timers carried by a broadcast intent, one row each with a label and a
 * live remaining time, and lets the user choose which timer is the main one. The constructor reads
 * the timer list from the intent and takes the current recipe's name from LayoutManager's
 * TimerReceiver. Each render cancels the timers' old CountDownTimers and starts new ones. These
 * tick the TimerItem down and refresh its time text; when one finishes, its timer is dropped and
 * the list is rebuilt. Choosing a new main timer sends a SWITCH_MAIN broadcast to LayoutManager
 * and re-renders here at once.
 */
package com.zenverel.appk.dialogs;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.common.TimerItem;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.TimerReceiver;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class TimerListDialog extends BaseDialog {

    /* Fields */
    private LayoutManager layoutManager = LayoutManager.getInstance();
    private LinearLayout bodyLayout;
    /**
     * The list read from the intent; finished timers are removed from it in place, and each render
     * walks it.
     */
    private ArrayList<TimerItem> timers;
    /**
     * The current recipe's name, compared with each timer's id to mark the main row; it is set to
     * "" when there is no receiver or no current recipe.
     */
    private String currentRecipeId;

    protected TimerListDialog(BaseActivity context, String title, Intent broadcast_intent){
        super(context, title);

        // Without a LayoutManager instance the constructor stops before setup, leaving bodyLayout
        // and timers unset.
        if(layoutManager == null) return;

        bodyLayout = this.findViewById(R.id.dialog_body);

        currentRecipeId = (layoutManager.getTimerReceiver() == null || layoutManager.getTimerReceiver().getCurrentRecipe() == null) ? "" : layoutManager.getTimerReceiver().getCurrentRecipe().getName();

        // A missing extra leaves timers null, which populateTimers renders the same as an empty
        // list.
        this.timers = broadcast_intent.getParcelableArrayListExtra("appk_service:timer:timer_array");

        setup();
    }

    protected void populateTimers(ArrayList<TimerItem> timers){
        // Every render clears the body first, so rebuilding after a finish or a main switch
        // replaces all rows.
        bodyLayout.removeAllViews();

        if(timers == null || timers.isEmpty()){
            /* Add Empty note with warning */
            TextView emptyView = new Note(layoutManager);
            emptyView.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize() + 2);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText(getResources().getString(R.string.empty_timers));
            emptyView.setTextColor(AppearanceManager.getInstance(layoutManager).resolveThemeAttribute(R.attr.colorSecondaryDark));
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            bodyLayout.addView(emptyView);
        }else {

            try {

                for (TimerItem timer : timers) {
                    /* Cancel running timer */
                    if (timer.getCountDownTimer() != null) {
                        // A timer's earlier countdown is cancelled before a new one starts, so
                        // re-rendering does not leave two countdowns ticking the same TimerItem.
                        timer.getCountDownTimer().cancel();
                    }


                    /* Create row for our timer */
                    LinearLayout row = new LinearLayout(layoutManager);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    // Label and time share these params: zero width and weight 1 each, so they
                    // split the row in half, with 5 dp margins above and below.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    int marginpixels = AppearanceManager.dpToPx(5, layoutManager);
                    params.setMargins(0, marginpixels, 0, marginpixels);

                    /* Prepare stats */
                    boolean isMainRecipe = currentRecipeId.equals(timer.getId());

                    /* Add Recipe label */
                    Note label = new Note(layoutManager);
                    label.setText(timer.getLabel());
                    label.setNoteType(Note.NoteType.ITEM);
                    label.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize() + 2);
                    label.setLayoutParams(params);
                    label.setGravity(Gravity.CENTER);
                    // The main recipe's row is bold in colorSecondaryDark; every other row uses
                    // colorSecondary.
                    label.setTextColor(isMainRecipe ? AppearanceManager.getInstance(layoutManager).resolveThemeAttribute(R.attr.colorSecondaryDark) : AppearanceManager.getInstance(layoutManager).resolveThemeAttribute(R.attr.colorSecondary));
                    label.setBold(isMainRecipe);

                    /* Add time note */
                    Note time = new Note(layoutManager);
                    time.setNoteType(Note.NoteType.ITEM);
                    time.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize() + 2);
                    time.setLayoutParams(params);
                    time.setGravity(Gravity.CENTER);
                    time.setTextColor(isMainRecipe ? AppearanceManager.getInstance(layoutManager).resolveThemeAttribute(R.attr.colorSecondaryDark) : AppearanceManager.getInstance(layoutManager).resolveThemeAttribute(R.attr.colorSecondary));
                    time.setBold(isMainRecipe);

                    row.addView(label);
                    row.addView(time);
                    row.setBackgroundResource(R.drawable.divider);
                    bodyLayout.addView(row);

                    // Runs for remainingSeconds in milliseconds and ticks each second; for
                    // example, 90 s gives 90000 ms. Each tick advances the TimerItem, then shows
                    // remainingSeconds / 60 with integer division, so 119 s shows as 1.
                    CountDownTimer cm = new CountDownTimer(timer.remainingSeconds() * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            timer.tickElapsed();
                            CookTime t = new CookTime(timer.remainingSeconds() / 60);
                            time.setText(t.formatText(layoutManager));
                        }

                        @Override
                        public void onFinish() {
                            /* Remove one timer */
                            timers.remove(timer);
                            // The finished timer leaves the shared list, and the whole dialog is
                            // rebuilt from what remains.
                            populateTimers(timers);
                        }
                    };
                    cm.start();
                    timer.setCountDownTimer(cm);

                    // Only rows other than the main one get a click listener for choosing the main
                    // timer.
                    if (!isMainRecipe) {
                        /* Setup click listener */
                        row.setOnClickListener(v -> new AlertDialog(layoutManager, layoutManager.getString(R.string.mark_as_primary_header), layoutManager.getString(R.string.mark_as_primary_body), () -> {
                            /* Send broadcast to LayoutManager */
                            Intent i = new Intent("com.zenverel.appk.LayoutManager.in");
                            // The broadcast carries the timer's id, the same value that
                            // currentRecipeId is compared with when rows are marked.
                            i.putExtra("appk_service:timer:recept_id", timer.getId());
                            i.putExtra("appk_service:timer:state", TimerReceiver.TimerState.SWITCH_MAIN.toString());
                            layoutManager.sendBroadcast(i);

                            /* Rerender timers */
                            currentRecipeId = timer.getId();
                            populateTimers(timers);
                        }).setIconId(R.mipmap.timer));
                    }
                }
            } catch (ConcurrentModificationException c) {
                /* Refresh timers */
                close();
                // If the list changes while the loop walks it, this dialog closes and
                // LayoutManager is asked to show the running timers again.
                layoutManager.showRunningTimers();
            }
        }
    }

    @Override
    protected void populate() {
        populateTimers(timers);
    }

    // A closed list stops its rows' countdowns, so they no longer tick into it or rebuild it.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(timers != null)
            for (TimerItem timer : timers)
                if (timer.getCountDownTimer() != null) timer.getCountDownTimer().cancel();
    }
}

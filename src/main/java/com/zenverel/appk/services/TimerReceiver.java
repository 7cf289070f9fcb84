/*
 * Drives an on-screen cooking timer panel from broadcast intents whose "appk_service:timer:state"
 * extra selects what to do. CREATE, and a TICK for a timer not currently shown, go through
 * startTimer. startTimer either loads the recipe document or builds a placeholder item for
 * "custom_timer" ids, then showTimer binds the views and click handlers. A TICK for the shown
 * timer redraws the countdown, and FINISH resets the panel and moves the recipe to its next step.
 * The view fields are assigned only in showTimer, so updateDisplay and the UI reset in
 * onTimerFinished depend on showTimer having run first.
 */
package com.zenverel.appk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.TimerServiceProvider;
import com.zenverel.appk.components.ConnectionTimeoutTimer;
import com.zenverel.appk.dialogs.AlertDialog;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.RecipeItem;

public class TimerReceiver extends BroadcastReceiver {
    private TextView timerText;
    private ProgressBar progressBar;
    private TextView overallText;
    private LinearLayout expandedLayout;
    private ImageView minimizedIcon;
    private ConstraintLayout outerLayout;
    private LinearLayout stepsLayout;
    /**
     * The timer whose panel is shown, or null. Its getTitle() is compared against the recipe id
     * carried by each intent.
     */
    RecipeItem currentTimer;
    LayoutManager layoutManager;
    /**
     * The full duration, used as the progress denominator. It starts at zero, so the bar reads 100
     * until a timer is started.
     */
    CookTime totalTime;
    String action;
    /**
     * The number of step markers drawn under the progress bar by addStepViews.
     */
    int notificationsCount;
    /**
     * Overwritten by every received intent, so the cancel and go-to listeners always use the step
     * from the latest broadcast.
     */
    private int step;
    private CountRequestListener countListener;

    public TimerReceiver(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        totalTime = new CookTime(0,0,0);
    }

    /**
     * Missing duration extras default to 0. For recipe ids the document is fetched asynchronously,
     * and showTimer runs only inside the callback, and only if the document exists. The
     * coordinator becomes visible before that callback returns.
     */
    private void startTimer(final Intent intent, final String receptId) {
        layoutManager.setTimerCoordinatorVisibility(View.VISIBLE);
        totalTime = new CookTime(intent.getIntExtra("appk_service:timer:hod", 0),
                intent.getIntExtra("appk_service:timer:min", 0),
                intent.getIntExtra("appk_service:timer:sec", 0));
        action = intent.getStringExtra("appk_service:timer:action");
        step = intent.getIntExtra("appk_service:timer:step", 0);
        notificationsCount = intent.getIntExtra("appk_service:timer:notificationsCount", 0);
        if (!receptId.startsWith("custom_timer")) {
            new ConnectionTimeoutTimer(layoutManager,
                    RecipeRepository.getDb().collection("recepty").document(receptId), documentSnapshot -> {
                        if (documentSnapshot == null || !documentSnapshot.exists())
                            return;
                        currentTimer = new RecipeItem(documentSnapshot.getId(),
                                documentSnapshot.getString(AppearanceManager.getInstance(layoutManager).getLocalizedNameKey()),
                                documentSnapshot.getString("country"),
                                documentSnapshot.getString("obor"));
                        showTimer();
                    });
        } else {
            currentTimer = new RecipeItem(receptId, "", null, "");
            showTimer();
        }
    }

    /**
     * Progress is the integer percentage of time remaining. For example, with a total of 60 s and
     * 45 s left, 45*100/60 gives 75.
     */
    private void updateDisplay(CookTime remaining) {
        // Update the UI as the timer counts down
        timerText.setText(layoutManager.getString(R.string.timer,
                formatTwoDigits(remaining.getHours()),
                formatTwoDigits(remaining.getMinutes()),
                formatTwoDigits(remaining.getSeconds())));

        int progress = 100;
        // Guards against dividing by a zero total, which leaves the bar full.
        if(totalTime.toSeconds() != 0)
            progress = AppearanceManager.floorDiv(remaining.toSeconds() * 100, totalTime.toSeconds());
        progressBar.setProgress(progress);
    }

    /**
     * The panel is reset only when the finished id matches the shown timer, so finishing a
     * background timer leaves the visible one alone.
     */
    private void onTimerFinished(final String receptID, final int step) {
        if(currentTimer != null && receptID.equals(currentTimer.getTitle())) {
            overallText.setText("");
            timerText.setText("");
            expandedLayout.setVisibility(View.VISIBLE);
            minimizedIcon.setVisibility(View.GONE);
            progressBar.setProgress(100);
            currentTimer = null;
            layoutManager.setTimerCoordinatorVisibility(View.GONE);
        }
        // Custom timers have no recipe, so they skip the progress record, the step advance, the
        // dialog and the removeTimer call.
        if (receptID.startsWith("custom_timer")) {
            return;
        }
        layoutManager.addRecipeInProgress(receptID, step);
        // If the finished recipe is open in the detail page, its step is advanced in place.
        // Otherwise a dialog offers to open it at that step.
        if (layoutManager.getDetailPage() != null && layoutManager.getDetailPage().getRecipe() != null && layoutManager.getDetailPage().getRecipe().getTitle().equals(receptID)) {
            // is on the same page
            layoutManager.getDetailPage().getRecipe().onStepClicked(step);
        } else {
            new AlertDialog(layoutManager, layoutManager.getString(R.string.cooking), layoutManager.getString(R.string.cooking_finished,
                    RecipeRepository.getInstance().findRecipe(receptID).getSubtitle()),
                    () -> layoutManager.openRecipe(receptID, step)) {};
        }

        TimerServiceProvider.removeTimer(receptID, layoutManager);
    }

    /**
     * Asks the timer service, through a DESTROY broadcast, to stop this timer. It requires
     * currentTimer to be non-null because its title is sent as the recipe id.
     */
    private void cancelTimer() {
        layoutManager.setTimerCoordinatorVisibility(View.GONE);
        Intent cancelIntent = new Intent("com.zenverel.appk.LayoutManager.in");
        cancelIntent.putExtra("appk_service:timer:state", TimerState.DESTROY.toString());
        cancelIntent.putExtra("appk_service:timer:recept_id", currentTimer.getTitle());
        layoutManager.sendBroadcast(cancelIntent);
    }

    /**
     * The views are looked up again on each call, and the step markers are removed before being
     * redrawn. This keeps repeated CREATE or TICK intents from stacking markers.
     */
    private void showTimer() {
        outerLayout = layoutManager.findViewById(R.id.outer_layout);
        LinearLayout linearLayout = layoutManager.findViewById(R.id.timer_added_layout);
        overallText = layoutManager.findViewById(R.id.timer_overall);
        timerText = layoutManager.findViewById(R.id.timer);
        TextView headerText = layoutManager.findViewById(R.id.timer_layout_header);
        TextView descriptionText = layoutManager.findViewById(R.id.timer_layout_desc);
        expandedLayout = layoutManager.findViewById(R.id.timer_added_layout_expanded);
        minimizedIcon = layoutManager.findViewById(R.id.timer_added_layout_minimized);
        stepsLayout = layoutManager.findViewById(R.id.progress_steps_layout);
        progressBar = layoutManager.findViewById(R.id.timer_bar);
        ImageView pause = layoutManager.findViewById(R.id.timer_added_pause);
        ImageView stop = layoutManager.findViewById(R.id.timer_added_cancel);
        ImageView goTo = layoutManager.findViewById(R.id.go_to_recipe_timer);

        outerLayout.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.VISIBLE);
        expandedLayout.setVisibility(View.VISIBLE);
        minimizedIcon.setVisibility(View.GONE);
        stepsLayout.removeAllViews();
        headerText.setText(currentTimer.getSubtitle());
        descriptionText.setText(action);
        pause.setOnClickListener(v -> layoutManager.showRunningTimers());
        stop.setOnClickListener(v -> DialogFactory.getInstance(layoutManager).createConfirmDialog(layoutManager.getString(R.string.cancel_timer), layoutManager.getString(R.string.cancel_timer_body), () -> {
            cancelTimer();
            if (layoutManager.getDetailPage() != null && layoutManager.getDetailPage().getRecipe() != null && layoutManager.getDetailPage().getRecipe().getTitle().equals(currentTimer.getTitle()))
                layoutManager.getDetailPage().getRecipe().onStepClicked(step);
        }));
        if (!currentTimer.getTitle().startsWith("custom_timer")) {
            goTo.setVisibility(View.VISIBLE);
            // Opens the recipe one step back, never below zero. Step 3 opens step 2, and step 0
            // opens step 0.
            goTo.setOnClickListener(v -> layoutManager.openRecipe(currentTimer.getTitle(), step > 0 ? step - 1 : step));
        } else {
            goTo.setVisibility(View.INVISIBLE);
        }
        overallText.setVisibility(View.VISIBLE);
        overallText.setText(layoutManager.getString(R.string.timer,
                formatTwoDigits(totalTime.getHours()),
                formatTwoDigits(totalTime.getMinutes()),
                formatTwoDigits(totalTime.getSeconds())));
        // Tapping the panel collapses it and hides the coordinator, leaving only the minimized
        // icon. Tapping that icon reverses this.
        linearLayout.setOnClickListener(v -> {
            outerLayout.setVisibility(View.GONE);
            layoutManager.setTimerCoordinatorVisibility(View.GONE);
            minimizedIcon.setVisibility(View.VISIBLE);
        });
        minimizedIcon.setOnClickListener(v -> {
            outerLayout.setVisibility(View.VISIBLE);
            layoutManager.setTimerCoordinatorVisibility(View.VISIBLE);
            minimizedIcon.setVisibility(View.GONE);
        });
        if (notificationsCount > 0)
            addStepViews(notificationsCount);
    }

    public RecipeItem getCurrentRecipe() {
        return currentTimer;
    }

    /**
     * Pads to two digits, so 5 becomes "05" and 12 stays "12".
     */
    public String formatTwoDigits(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    public void setCountListener(CountRequestListener listener) {
        countListener = listener;
    }

    /**
     * Each marker is a zero-width container with weight 1, so the markers share the row width
     * equally; with 4 steps, each takes a quarter. A small black bar sits at the end of each
     * container to mark a step boundary. The sizes are in pixels, and one LayoutParams object is
     * shared by all the containers.
     */
    public void addStepViews(int stepsLength) {
        if (stepsLength > 0) {
            LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(0, 7, 1);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(5, 10);
            for (int i = 0; i < stepsLength ; i++) {
                LinearLayout barLayout = new LinearLayout(layoutManager);
                barLayout.setLayoutParams(barLayoutParams);
                barLayout.setGravity(Gravity.END);
                LinearLayout bar = new LinearLayout(layoutManager);
                bar.setLayoutParams(barParams);
                // Context.getColor exists only from API 23 (M), so older devices use the Resources
                // variant.
                bar.setBackgroundColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                        layoutManager.getResources().getColor(R.color.colorBlack) :
                        layoutManager.getColor(R.color.colorBlack));
                barLayout.addView(bar);
                stepsLayout.addView(barLayout);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Enum.valueOf throws on an unknown name and on a missing extra. Only FINISH, TICK, CREATE
        // and COUNT_REQUEST have a case, so DESTROY and SWITCH_MAIN do nothing here.
        TimerState state = TimerState.valueOf(intent.getStringExtra("appk_service:timer:state"));
        step = intent.getIntExtra("appk_service:timer:step", 0);
        String receptID = intent.getStringExtra("appk_service:timer:recept_id");
        switch (state) {
            case FINISH:
                onTimerFinished(receptID, intent.getIntExtra("appk_service:timer:step", 0));
                break;
            case TICK:
                // A tick for the shown timer only redraws, and the break stops the fall-through
                // into CREATE.
                if(currentTimer != null && currentTimer.getTitle().equals(receptID)) {
                    updateDisplay(new CookTime(intent.getIntExtra("appk_service:timer:hod_left", 0),
                            intent.getIntExtra("appk_service:timer:min_left", 0),
                            intent.getIntExtra("appk_service:timer:sec_left", 0)));
                    break;
                } else if (receptID.startsWith("custom_timer")) {
                    currentTimer = new RecipeItem(receptID, "", "", "");
                }
            case CREATE:
                startTimer(intent, receptID);
                break;
            case COUNT_REQUEST:
                // Count requests are dropped when no listener has been set.
                if (countListener != null) {
                    countListener.onCountRequest(intent);
                }
                break;
        }
    }

    /**
     * Receives the raw COUNT_REQUEST intent, whose extras the implementer reads.
     */
    @FunctionalInterface
    public interface CountRequestListener {
        void onCountRequest(Intent intent);
    }

    /**
     * These constants travel as strings in the state extra. They are written with toString and
     * read back with valueOf, so renaming a constant changes the wire value.
     */
    public enum TimerState {
        FINISH, TICK, CREATE, DESTROY, COUNT_REQUEST, SWITCH_MAIN
    }
}

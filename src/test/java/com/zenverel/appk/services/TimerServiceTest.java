/*
 * Tests TimerService by driving it through the app's own screens. LayoutManager.startRecipeTimer
 * or the step-timer dialog produces the start intent, Robolectric builds the service from it, and
 * TestSupport.idle lets the timers run. Notifications, alarms and the main screen's widgets are
 * then checked. Each test first signs in a new user and opens the main screen, because timer()
 * needs manager set and the assertions read state from that screen. startTwoTimers builds the
 * shared two-timer setup, row tells the main timer apart by its label colour, and notifications
 * collects the texts posted so far.
 */
package com.zenverel.appk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenverel.appk.ingredients.CookingControllerTest.box;
import static com.zenverel.appk.ingredients.CookingControllerTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.common.TimerServiceProvider;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.CookingController;
import com.zenverel.appk.ingredients.CookingControllerTest;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.ingredients.TimerStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    private LayoutManager manager;

    /** The intent LayoutManager.startRecipeTimer hands to startService. */
    private Intent timer(String id, String name, int seconds, int step, String action, int sets) {
        manager.startRecipeTimer(new RecipeItem(id, name, "ceska", ""), sets, new CookTime(0, 0, seconds), step, action);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static ServiceController<TimerService> run(Intent intent) {
        // Calls create and then startCommand with flags 0 and startId 1. Later commands to the
        // same service pass their own startId, as startTwoTimers does with 2.
        return Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
    }

    /** A signed-in main screen with goulash's timer as the main one and pancakes' beside it. */
    private ServiceController<TimerService> startTwoTimers(int pancakeSeconds) {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        ServiceController<TimerService> service = run(timer("gulas", "Beef goulash", 120, 1, "stewing", 1));
        Intent second = timer("palacinky", "Pancakes", pancakeSeconds, 2, "frying", 1);
        // With current set to false the pancakes timer is only listed, so goulash stays the main
        // timer that the header and the starred row show.
        second.putExtra("appk_service:timer:current", false);
        service.withIntent(second).startCommand(0, 2);
        return service;
    }

    private static List<String> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        // String.valueOf turns a missing EXTRA_TEXT into "null" instead of failing, so contains()
        // just finds no match.
        for (Notification n : shadowOf(nm).getAllNotifications()) texts.add(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)));
        return texts;
    }

    private View top(int id) {
        return CookingControllerTest.top(manager, id);
    }

    /** The label of a timer list row; the main timer's is drawn in the dark colour. */
    private String row(ViewGroup rows, int i) {
        TextView label = (TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
        // A label counts as the main timer's when its text colour equals the theme's
        // colorSecondaryDark, and the result is then starred, e.g. "Stewing*".
        boolean main = label.getCurrentTextColor() == AppearanceManager.getInstance(manager).resolveThemeAttribute(R.attr.colorSecondaryDark);
        return label.getText() + (main ? "*" : "");
    }

    @Test
    public void timerNotifiesItsSetsAndItsEndWhichOffersOrTicksTheStep() {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        Intent start = timer("gulas", "Beef goulash", 4, 3, "stewing", 2);
        // Read before the service starts, so that together with the second elapsedRealtime read
        // after it the check brackets the moment the alarm was set. A start at t gives
        // triggerAtTime t + 4000.
        long now = SystemClock.elapsedRealtime();
        TimerService service = run(start).get();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) manager.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 4000 && alarm.triggerAtTime <= SystemClock.elapsedRealtime() + 4000);

        // the running timer is the foreground notification with its progress; half-way a set ends
        TestSupport.idle(1);
        Notification running = shadowOf(service).getLastForegroundNotification();
        // Title, text and progress extras are joined into one string, so one assertion checks the
        // recipe name, the capitalised action and the percentage.
        assertEquals("Beef goulash: Stewing 50", running.extras.get(Notification.EXTRA_TITLE) + ": "
                + running.extras.get(Notification.EXTRA_TEXT) + " " + running.extras.getInt(Notification.EXTRA_PROGRESS));
        TestSupport.idle(1);
        assertTrue(notifications().contains("The timer of step 1 has finished"));
        TestSupport.idle(3);
        assertTrue(notifications().contains("The timer has finished"));

        // the main screen keeps the recipe in progress at that step and offers to open it there
        assertEquals(Integer.valueOf(3), manager.getRecipesInProgress().get("gulas"));
        assertEquals(View.GONE, manager.findViewById(R.id.outer_layout).getVisibility());
        assertTrue(text(top(R.id.alert_window_text)).startsWith("The timer for"));
        // Confirming opens the recipe, and idle(3) lets the detail page load before its current
        // step is read.
        top(R.id.alert_window_submit).performClick();
        TestSupport.idle(3);
        CookingController recipe = manager.getDetailPage().getRecipe();
        assertEquals(3, recipe.getCurrentStep());

        // a timer of the open recipe ticks its step off: here the last one, so cooking ends
        run(timer("gulas", "Beef goulash", 1, 4, "simple", 0));
        TestSupport.idle(2);
        assertTrue(recipe.isFinished());
        assertEquals(manager.getString(R.string.cooked_no_counter), text(top(R.id.alert_window_header)));
        // the row the service stored for the finished timer is dropped once the main screen has it
        assertTrue(TimerServiceProvider.getTimers(manager).isEmpty());
    }

    @Test
    public void severalTimersAreListedWithTheMainOneAndCanBeSwitchedOrCancelled() {
        ServiceController<TimerService> service = startTwoTimers(60);
        // the same recipe again replaces its timer, which goes to the end of the list
        service.withIntent(timer("gulas", "Beef goulash", 180, 1, "stewing", 1)).startCommand(0, 3);
        TestSupport.idle(2);
        assertEquals("Beef goulash", text(manager.findViewById(R.id.timer_layout_header)));

        manager.findViewById(R.id.timer_added_pause).performClick();
        TestSupport.idle(1);
        ViewGroup rows = (ViewGroup) top(R.id.dialog_body);
        assertEquals(2, rows.getChildCount());
        // Rows are read in list order: pancakes' Frying first, then the re-added goulash Stewing,
        // starred because it is still the main timer.
        assertEquals("Frying Stewing*", row(rows, 0) + " " + row(rows, 1));
        // Only rows other than the main one take clicks, so the main timer cannot be picked again.
        assertTrue(rows.getChildAt(0).hasOnClickListeners() && !rows.getChildAt(1).hasOnClickListeners());

        // another row becomes the main timer: the widget follows its ticks
        rows.getChildAt(0).performClick();
        // Picking a row and confirming recolours the labels in place, so the same rows ViewGroup
        // now shows Frying starred.
        top(R.id.alert_window_submit).performClick();
        assertEquals("Frying* Stewing", row(rows, 0) + " " + row(rows, 1));
        top(R.id.alert_window_cancel).performClick();
        TestSupport.idle(2);
        // Once the dialog closes, the widget's header follows the new main timer.
        assertEquals("Pancakes", text(manager.findViewById(R.id.timer_layout_header)));

        // cancelling the shown timer stops it in the service; the widget goes back to the other one
        manager.findViewById(R.id.timer_added_cancel).performClick();
        top(R.id.alert_window_submit).performClick();
        // Confirming the cancel hides the widget at once; only after the idle does it come back
        // showing the remaining timer.
        assertEquals(View.GONE, manager.findViewById(R.id.outer_layout).getVisibility());
        TestSupport.idle(1);
        assertEquals("Beef goulash", text(manager.findViewById(R.id.timer_layout_header)));
        manager.showRunningTimers();
        TestSupport.idle(1);
        assertEquals(1, ((ViewGroup) top(R.id.dialog_body)).getChildCount());
        // the replaced and the cancelled timer leave no alarm; the one still running keeps its own
        assertEquals(1, shadowOf((AlarmManager) manager.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void anotherTimerEndingKeepsTheServiceInTheForeground() {
        // Pancakes run for 1 second against goulash's 120, so the pancakes timer ends while
        // goulash's is still running.
        ServiceController<TimerService> service = startTwoTimers(1);
        TestSupport.idle(0);
        assertTrue(notifications().contains("The timer has finished"));
        // Goulash's timer still runs, so the end of the other timer must not take the service out
        // of the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void timerStepSetsATimerWhoseNotificationOpensTheRecipeAtTheStep() throws Exception {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        manager.openRecipe("palacinky", 0);
        TestSupport.idle(3);
        CookingController recipe = manager.getDetailPage().getRecipe();
        manager.findViewById(R.id.act_cooking_start).performClick();
        // Step 0 is ticked before step 1's timer is opened; the reopened recipe at the end must
        // show this same state.
        box(recipe, 0).performClick();
        ((TimerStep) recipe.getStepItems().get(1)).getTimerContainer().getChildAt(0).performClick();
        assertEquals(manager.getString(R.string.add_timer), text(top(R.id.alert_window_header)));

        // the step's 2 minutes are the least: a lower pick snaps back, more hours allow fewer minutes
        Selector hours = (Selector) top(R.id.timer_settings_hours);
        Selector minutes = (Selector) top(R.id.timer_settings_minutes);
        minutes.selectValue("1");
        TestSupport.idle(1);
        assertEquals("2", minutes.getSelectedValue());
        hours.selectValue("1");
        TestSupport.idle(1);
        // 1 h 1 min is 61 minutes, above the 2-minute floor, so this pick stays.
        minutes.selectValue("1");
        TestSupport.idle(1);
        assertEquals("1", minutes.getSelectedValue());
        top(R.id.timer_settings_set_notify_submit).performClick();
        assertEquals(View.VISIBLE, top(R.id.timer_settings_notify_layout).getVisibility());
        ((Selector) top(R.id.timer_settings_notify_times)).selectValue("2");
        TestSupport.idle(1);
        assertEquals("20", text(top(R.id.timer_settings_notify_minutes)));
        top(R.id.alert_window_submit).performClick();

        // The dialog's submit starts the service. Its intent is taken here so the extras under the
        // appk_service:timer: prefix can be checked.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String p = "appk_service:timer:";
        assertEquals("palacinky Pancakes 1:1 x3 step 2 frying", start.getStringExtra(p + "recept_id") + " "
                + start.getStringExtra(p + "recept_name") + " " + start.getIntExtra(p + "hod", -1) + ":" + start.getIntExtra(p + "min", -1)
                + " x" + start.getIntExtra(p + "notificationsCount", -1) + " step " + start.getIntExtra(p + "step", -1)
                + " " + start.getStringExtra(p + "action"));

        TimerService service = run(start).get();
        TestSupport.idle(1);
        // The running notification's content PendingIntent is unwrapped to the Intent it would
        // launch.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // a standard launch: the notification, like every start of the main screen, gets a new one
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_MULTIPLE, manager.getPackageManager()
                .getActivityInfo(open.getComponent(), 0).launchMode);
        // A fresh LayoutManager is built from that intent, as when the user taps the notification.
        LayoutManager reopened = Robolectric.buildActivity(LayoutManager.class, open).setup().get();
        TestSupport.idle(3);
        CookingController again = reopened.getDetailPage().getRecipe();
        assertEquals("palacinky", again.getTitle());
        assertTrue(reopened.isRecipeOpen());
        // Step 0 stays ticked and step 1 is the next to tick, as they were before the timer was
        // set.
        assertTrue(box(again, 0).isChecked() && box(again, 1).isEnabled() && !box(again, 1).isChecked());
    }
}

/*
 * Runs cooking-step countdowns in a started service and reports on them through broadcasts.
 * Commands reach CommandReceiver in two ways: as broadcasts on the LayoutManager.in action, or as
 * the intent passed to onStartCommand, which calls the same handler directly. Running timers live
 * in the timers list, and one of them is the current timer, the only one whose ticks are broadcast
 * on the LayoutManager.out action. ServiceTimer objects call back into onTimerFinished and
 * broadcastTick. When a timer finishes or is destroyed, the first remaining timer becomes current.
 * Timers are matched by key, and a non-custom key holds at most one running timer.
 */
package com.zenverel.appk.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.zenverel.appk.common.TimerItem;
import com.zenverel.appk.common.TimerServiceProvider;
import com.zenverel.appk.components.ServiceTimer;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.services.TimerReceiver.TimerState;

import java.util.ArrayList;
import java.util.LinkedList;

public class TimerService extends Service {

    /**
     * Holds running timers in start order; getFirst supplies the new current timer when the
     * current one ends.
     */
    private LinkedList<ServiceTimer> timers = new LinkedList<>();
    private CommandReceiver receiver;
    /**
     * The only timer whose ticks are broadcast; compared with others by key, not by reference.
     */
    private ServiceTimer currentTimer;


    private void startTimer(String key, String title, CookTime start, int index, int count, String action, boolean current) {
        ServiceTimer timer;
        // The first timer always becomes current, whatever the current flag says.
        if (timers == null || timers.isEmpty()) {
            timer = new ServiceTimer(key, title, start, index, this, count, action);
            currentTimer = timer;
        } else {    //if timers is not empty
            // With other timers running, a new timer becomes current only when the request sets
            // current to true.
            if (!current) {
                timer = new ServiceTimer(key, title, start, index, this, count, action);
            } else {
                // Taking the service out of the foreground with true also removes its notification
                // before the new current timer starts.
                stopForeground(true);
                timer = new ServiceTimer(key, title, start, index, this, count, action);
                currentTimer = timer;
            }
        }
        // For keys that are not custom timers, an earlier timer with the same key is stopped and
        // removed; break ends the loop right after the removal, so iteration does not go on over
        // the changed list.
        if (!key.startsWith("custom_timer")) {     //in case of custom timer, this check is not needed
            // a running timer with the same key is replaced by the new one
            for (ServiceTimer t : timers) {
                if (t.getTimerKey().equals(key)) {
                    t.pause();
                    t.cancelTimer();
                    t.cancelAlarm();
                    timers.remove(t);

                    // The CREATE broadcast carries the new timer's step and progress values, not
                    // those of the one it replaced.
                    Intent feedback = new Intent("com.zenverel.appk.LayoutManager.out");
                    feedback.putExtra("appk_service:timer:state", TimerReceiver.TimerState.CREATE.toString());
                    feedback.putExtra("appk_service:timer:recept_id", timer.getTimerKey());
                    feedback.putExtra("appk_service:timer:hod", timer.getRecipeStep().getHours());
                    feedback.putExtra("appk_service:timer:min", timer.getRecipeStep().getMinutes());
                    feedback.putExtra("appk_service:timer:sec", timer.getRecipeStep().getSeconds());
                    feedback.putExtra("appk_service:timer:hod_left", timer.getProgress().getHours());
                    feedback.putExtra("appk_service:timer:min_left", timer.getProgress().getMinutes());
                    feedback.putExtra("appk_service:timer:sec_left", timer.getProgress().getSeconds());
                    feedback.putExtra("appk_service:timer:notificationsCount", timer.getStepInterval());
                    feedback.putExtra("appk_service:timer:step", timer.getStepIndex());
                    feedback.putExtra("appk_service:timer:action", timer.getDescription());
                    sendBroadcast(feedback);
                    break;
                }
            }
        }
        // The new timer starts before it is added to the list.
        timer.start();
        timers.add(timer);
    }

    public void onTimerFinished(ServiceTimer s_t) {
        // Removed first, so the isEmpty check below sees only the timers still running.
        timers.remove(s_t);

        Intent feedback = new Intent("com.zenverel.appk.LayoutManager.out");
        feedback.putExtra("appk_service:timer:state", TimerReceiver.TimerState.FINISH.toString());
        feedback.putExtra("appk_service:timer:recept_id", s_t.getTimerKey());
        feedback.putExtra("appk_service:timer:step", s_t.getStepIndex());
        sendBroadcast(feedback);

        // Records the finished step with TimerServiceProvider using the application context.
        TimerServiceProvider.addTimer(s_t.getTimerKey(), s_t.getStepIndex(), getApplicationContext());

        s_t.cancelHandler();
        s_t.pause();
        // If the finished timer was current, the earliest remaining timer takes over; with none
        // left, stopForeground(false) keeps the notification on screen.
        if (isCurrentTimer(s_t) && timers.size() > 0) {
            currentTimer = timers.getFirst();
        } else if (timers.isEmpty()) {
            stopForeground(false);
        }
    }

    public boolean isCurrentTimer(ServiceTimer s_t) {
        // Compares keys, so it still matches a timer that has already been removed from the list.
        return (s_t != null) && currentTimer != null && currentTimer.getTimerKey().equals(s_t.getTimerKey());
    }

    public void broadcastTick(ServiceTimer timer) {
        // Ticks from timers other than the current one are dropped, so the UI follows only one
        // countdown.
        if (currentTimer == null || !timer.getTimerKey().equals(currentTimer.getTimerKey())) {
            return;
        }
        Intent feedback = new Intent("com.zenverel.appk.LayoutManager.out");
        feedback.putExtra("appk_service:timer:state", TimerReceiver.TimerState.TICK.toString());
        feedback.putExtra("appk_service:timer:recept_id", timer.getTimerKey());
        feedback.putExtra("appk_service:timer:hod", timer.getRecipeStep().getHours());
        feedback.putExtra("appk_service:timer:min", timer.getRecipeStep().getMinutes());
        feedback.putExtra("appk_service:timer:sec", timer.getRecipeStep().getSeconds());
        feedback.putExtra("appk_service:timer:hod_left", timer.getProgress().getHours());
        feedback.putExtra("appk_service:timer:min_left", timer.getProgress().getMinutes());
        feedback.putExtra("appk_service:timer:sec_left", timer.getProgress().getSeconds());
        feedback.putExtra("appk_service:timer:notificationsCount", timer.getStepInterval());
        feedback.putExtra("appk_service:timer:step", timer.getStepIndex());
        feedback.putExtra("appk_service:timer:action", timer.getDescription());
        sendBroadcast(feedback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; all commands arrive as start intents or
        // broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        if (currentTimer != null) {
            currentTimer.pause();
        }
        // The receiver may never have been registered if onStartCommand did not run, so a failed
        // unregister is only printed and super.onDestroy still runs.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver is registered once, on the first start command; later commands reuse it.
        if (receiver == null) {
            receiver = new CommandReceiver();
            registerReceiver(receiver, new IntentFilter("com.zenverel.appk.LayoutManager.in"));
        }
        // The start intent goes through the same handler as broadcast commands, so both paths
        // behave the same.
        receiver.onReceive(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {

                String timer_key = intent.getStringExtra("appk_service:timer:recept_id");
                String title = intent.getStringExtra("appk_service:timer:recept_name");
                // A missing hour, minute or second extra defaults to 0.
                CookTime start = new CookTime(
                        intent.getIntExtra("appk_service:timer:hod", 0),
                        intent.getIntExtra("appk_service:timer:min", 0),
                        intent.getIntExtra("appk_service:timer:sec", 0));
                // The notification count and the step index also default to 0 when their extras
                // are missing.
                int count = intent.getIntExtra("appk_service:timer:notificationsCount", 0),
                        index = intent.getIntExtra("appk_service:timer:step", 0);
                boolean current = intent.getBooleanExtra("appk_service:timer:current", false);
                String action = null;
                // Enum.valueOf throws when the state extra is missing or names no TimerState.
                TimerState state = TimerState.valueOf(intent.getExtras().getString("appk_service:timer:state"));
                switch (state) {
                    case CREATE:
                        action = intent.getStringExtra("appk_service:timer:action");
                        startTimer(timer_key, title, start, index, count, action, current);
                        break;
                    case DESTROY:
                        // Only the first timer with a matching key is removed; the break right
                        // after the removal ends the loop.
                        for (ServiceTimer t : timers) {
                            if (t.getTimerKey().equals(timer_key)) {
                                t.pause();
                                timers.remove(t);
                                // Works after removal because isCurrentTimer compares keys; the
                                // first remaining timer becomes current.
                                if (isCurrentTimer(t) && timers.size() > 0) {
                                    currentTimer = timers.getFirst();
                                }
                                t.cancelTimer();
                                t.cancelAlarm();
                                break;
                            }
                        }
                        break;
                    case COUNT_REQUEST:
                        // Copies every running timer into a TimerItem snapshot list sent back with
                        // the count.
                        ArrayList<TimerItem> list = new ArrayList<>();
                        for (ServiceTimer t : timers) {
                            list.add(new TimerItem(t.getTimerKey(), t.getTitle(), t.getDescription(), t.getStepIndex(),
                                    t.getRecipeStep(), t.getProgress()));
                        }
                        Intent feedback = new Intent("com.zenverel.appk.LayoutManager.out");
                        feedback.putExtra("appk_service:timer:state", TimerReceiver.TimerState.COUNT_REQUEST.toString());
                        feedback.putExtra("appk_service:timer:timer_count", timers.size());
                        feedback.putExtra("appk_service:timer:timer_array", list);
                        sendBroadcast(feedback);
                        break;
                    case SWITCH_MAIN:
                        for (ServiceTimer t : timers) {
                            if (t.getTimerKey().equals(timer_key)) {
                                // The old current timer's countdown is cancelled before the
                                // switch; an unknown key changes nothing.
                                currentTimer.cancelTimer();
                                currentTimer = t;
                                break;
                            }
                        }
                }
            }
        }
    }
}

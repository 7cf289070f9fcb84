package com.zenverel.appk.components;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.TimerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Časovač běžící na pozadí
 *
 */
public class ServiceTimer extends AbstractCountdown {

    /**
     * Název časovače
     */
    private String title;

    /**
     * Délka kroku
     */
    private CookTime recipeStep;

    /**
     * Identifikátor kroku receptu
     */
    private int stepIndex;

    /**
     * Interval opakování kroku
     */
    private int stepInterval;

    /**
     * Obsah kroku
     */
    private String description;

    /**
     * Instance služby časovače
     */
    private TimerService service;

    /**
     * Unikátní identifikátor časovače
     */
    private String timerKey;

    /**
     * Počítadlo dosažených opakování kroku
     */
    private int stepCount;

    /**
     * Progress časovače
     */
    private CookTime progress;

    /**
     * Builder notifikace
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManagerCompat notifier;

    /**
     * Identifikátor notifikace
     */
    private int notificationId;

    /**
     * Konstruktor.
     *
     * @param key          Klíč časovače
     * @param timerName    Název časovače
     * @param recipeStep   Délka kroku
     * @param stepIndex    Index kroku receptu
     * @param service      Instance služby časovače
     * @param stepInterval Interval opakování
     * @param description  Popis kroku
     */
    public ServiceTimer(String key, String timerName, CookTime recipeStep, int stepIndex, TimerService service, int stepInterval, String description) {
        // The step length is converted to milliseconds and ticks come every second. With
        // autoStart, start() begins counting right away.
        super(recipeStep.toSeconds() * 1000, 1000, true);

        this.service = service;

        // The id comes from the current minutes, seconds and milliseconds. At 12:34 and 56 ms the
        // string is "123456", giving 123456. A leading zero minute is dropped by parseInt.
        notificationId = Integer.parseInt(new SimpleDateFormat("mmssSS", Locale.US).format(new Date()));

        // A null, empty or "custom_timer" key gets a fresh "custom_timer" plus id, so custom
        // timers don't share a key. Other keys are used unchanged.
        timerKey = key == null || key.isEmpty() || key.startsWith("custom_timer") ? "custom_timer" + notificationId : key;

        if (timerName == null || timerName.isEmpty()) {
            title = service.getString(R.string.custom_timer);
        } else {
            title = timerName;
        }

        this.recipeStep = recipeStep;
        this.stepIndex = stepIndex;
        this.stepInterval = stepInterval;
        this.description = AppearanceManager.getActionLabel(description, service);
        progress = new CookTime(0, 0, 0);

        // This call creates notifier and notificationBuilder, which onTick uses.
        scheduleAlarm();
    }

    /**
     * Odešle notifikaci.
     *
     * @param info Info text notifikace
     */
    private void showNotification(String info) {
        // "destroy" marks the finished timer, and the timer_finished text is shown in its place.
        boolean destroy = info.equals("destroy");

        if (destroy) {
            notifier.cancelAll();
        }

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = timerKey + stepCount;
            NotificationChannel channel = new NotificationChannel(channelId, "notification", NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(title);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "notification");
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle(title);
        builder.setContentText(destroy ? service.getString(R.string.timer_finished) : info);
        builder.setSound(uri);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setChannelId(timerKey + stepCount);
        builder.setAutoCancel(true);

        Intent notificationIntent = new Intent(service, LayoutManager.class);

        PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        builder.setContentIntent(contentIntent);

        // This notification is posted under notificationId + 1, apart from the progress
        // notification under notificationId.
        notificationManager.notify(notificationId + 1, builder.build());
    }

    /**
     * Ověří, zda aktuální krok opakování skončil.
     *
     * @param millisLeft Zbývající milisekundy
     * @return True pokud krok skončil
     */
    private boolean isStepReached(long millisLeft) {
        // stepInterval divides the total length into equal parts. For a 60000 ms step with
        // interval 3, the thresholds are 0, 20000, 40000 and 60000 ms. The 0 threshold only
        // advances stepCount. A non-positive interval never reports a step.
        boolean step = false;
        if (stepInterval > 0) {
            long elapsedTime = recipeStep.toMillis() - millisLeft;
            long threshold = AppearanceManager.floorDiv(recipeStep.toMillis(), stepInterval) * stepCount;
            if (elapsedTime >= threshold) {
                stepCount++;
                step = threshold != 0;
            }
        }
        return step;
    }

    /**
     * Připraví notifikaci časovače a naplánuje systémový alarm.
     */
    private void scheduleAlarm() {
        notifier = NotificationManagerCompat.from(service);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = timerKey;
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(title);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notifier.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(service, timerKey);
        notificationBuilder.setSmallIcon(R.mipmap.pan);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(description);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSound(null);
        notificationBuilder.setGroup("TimerService_background");
        notificationBuilder.setProgress(100, 0, false);


        // The step position is one less than stepIndex. Zero and negative values pass through
        // unchanged.
        int position = stepIndex > 0 ? stepIndex - 1 : stepIndex;
        Intent notificationIntent = new Intent(service, LayoutManager.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("appk_service:timer:open_recipe", timerKey);
        notificationIntent.putExtra("appk_service:timer:step", position);

        // The request code notificationId keeps this PendingIntent apart from the one with code 0
        // in showNotification and from other timers' ones, since all target LayoutManager and the
        // extras don't tell PendingIntents apart.
        PendingIntent contentIntent = PendingIntent.getActivity(service, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(contentIntent);

        // The alarm uses the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP. It fires the
        // content intent one full step length after construction.
        long wakeUpTime = SystemClock.elapsedRealtime() + recipeStep.toMillis();

        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, contentIntent);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        progress.tick();

        // Once progress reaches the step length, the timer finishes and stops instead of updating
        // the progress bar.
        if (progress.toSeconds() >= recipeStep.toSeconds()) {
            onFinish();
            pause();
        } else {
            // The percentage is floored. 30 s of 120 s gives 25.
            int percentage = AppearanceManager.floorDiv(progress.toSeconds() * 100, recipeStep.toSeconds());

            notificationBuilder.setProgress(100, percentage, false);
            Notification notification = notificationBuilder.build();

            // The current timer posts through startForeground. Other timers post through notifier
            // with the tag "tag".
            if (service.isCurrentTimer(this)) {
                service.startForeground(notificationId, notification);
            } else {
                notifier.notify("tag", notificationId, notification);
            }

            if (isStepReached(millisUntilFinished)) {
                // isStepReached has already incremented stepCount, so the first reported step
                // shows 1.
                showNotification(service.getString(R.string.timer_step_finished, stepCount - 1));
            }

            service.broadcastTick(this);
        }
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void onFinish() {
        service.onTimerFinished(this);
        showNotification("destroy");

        pause();
    }

    /**
     * Vrátí popis kroku.
     *
     * @return Popis kroku
     */
    public String getDescription() {
        return description;
    }

    /**
     * Vrátí interval opakování kroku.
     *
     * @return Interval opakování
     */
    public int getStepInterval() {
        return stepInterval;
    }

    /**
     * Vrátí název časovače.
     *
     * @return Název časovače
     */
    public String getTitle() {
        return title;
    }

    /**
     * Vrátí klíč časovače.
     *
     * @return Označení časovače
     */
    public String getTimerKey() {
        return timerKey;
    }

    /**
     * Vrátí délku kroku.
     *
     * @return Čas kroku
     */
    public CookTime getRecipeStep() {
        return recipeStep;
    }

    /**
     * Vrátí průběh časovače.
     *
     * @return Progress časovače
     */
    public CookTime getProgress() {
        return progress;
    }

    /**
     * Vrátí index kroku receptu.
     *
     * @return Index kroku receptu
     */
    public int getStepIndex() {
        return stepIndex;
    }

    /**
     * Zruší systémový alarm časovače, když je časovač zrušen před koncem.
     */
    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The alarm was set with the progress notification's content intent.
            alarmManager.cancel(notificationBuilder.build().contentIntent);
        }
    }

    /**
     * Zruší časovač a notifikaci.
     */
    public void cancelTimer() {
        // This drops the foreground state together with its notification.
        service.stopForeground(true);
        notifier.cancelAll();
    }
}

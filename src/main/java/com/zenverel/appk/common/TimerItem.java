/*
 * Countdown for one recipe timer that also tracks elapsed time and can be passed in a Parcel.
 * Progress is counted in elapsed, which advances on each tick, not from the millisecond value the
 * countdown passes in; once elapsed reaches totalTime, the countdown pauses. writeToParcel and the
 * Parcel constructor share a six-string layout, and a restored item starts counting again at once.
 */
package com.zenverel.appk.common;

import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenverel.appk.components.AbstractCountdown;
import com.zenverel.appk.ingredients.CookTime;

public class TimerItem extends AbstractCountdown implements Parcelable {

    private CountDownTimer countDownTimer;
    private String id;
    private String title;
    private CookTime totalTime;
    private CookTime elapsed;
    private String label;
    private int step;

    /**
     * Reads the six strings in writeToParcel's order, so the array length must match what was
     * written. Times are split on colons as hours, minutes and seconds, e.g. "0:5:30".
     */
    private TimerItem(Parcel in) {
        super(0,1000, false);
        String[] data = new String[6];

        in.readStringArray(data);
        id = data[0];
        title = data[1];
        label = data[2];
        step = Integer.parseInt(data[3]);
        String[] total = data[4].split(":"), done = data[5].split(":");
        totalTime = new CookTime(Integer.parseInt(total[0]), Integer.parseInt(total[1]), Integer.parseInt(total[2]));
        elapsed = new CookTime(Integer.parseInt(done[0]), Integer.parseInt(done[1]), Integer.parseInt(done[2]));
        start();
    }

    public TimerItem(String id, String title, String label, int step, CookTime time, CookTime elapsed) {
        // Passes the total time in milliseconds, e.g. 90 seconds gives 90000; the Parcel
        // constructor passes 0 instead and calls start() itself.
        super(time.toSeconds() * 1000,1000, true);
        this.id = id;
        this.title = title;
        this.label = label;
        this.step = step;
        this.totalTime = time;
        this.elapsed = elapsed;
    }

    public void setCountDownTimer(CountDownTimer countDownTimer) {
        this.countDownTimer = countDownTimer;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        elapsed.tick();
        // Stops once elapsed reaches the total: with a total of 90 and elapsed at 89, the next
        // tick makes 90 and pauses.
        if(elapsed.toSeconds() >= totalTime.toSeconds()) {
            onFinish();
            pause();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onFinish() {
        pause();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle(){
        return this.title;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * E.g. a total of 90 and an elapsed 30 give 60; the result goes negative if tickElapsed pushes
     * elapsed past the total.
     */
    public int remainingSeconds(){
        return totalTime.toSeconds() - elapsed.toSeconds();
    }

    /**
     * Unlike onTick, advances elapsed without checking it against totalTime.
     */
    public void tickElapsed() {
        this.elapsed.tick();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] data = new String[6];     // total = 6
        data[0] = this.id;
        data[1] = this.title;
        data[2] = this.label;
        data[3] = Integer.toString(this.step);
        // Written as hours:minutes:seconds, which the Parcel constructor splits on restore.
        data[4] = totalTime.getHours()+":"+totalTime.getMinutes()+":"+totalTime.getSeconds();
        data[5] = elapsed.getHours()+":"+elapsed.getMinutes()+":"+elapsed.getSeconds();
        dest.writeStringArray(data);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TimerItem createFromParcel(Parcel in) {
            return new TimerItem(in);
        }

        @Override
        public TimerItem[] newArray(int size) {
            return new TimerItem[size];
        }
    };
}

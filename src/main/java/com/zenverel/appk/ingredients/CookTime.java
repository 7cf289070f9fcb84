/*
 * Holds a duration as hours, minutes and seconds, built from a minute count, separate parts or an
 * "H:M" string, with an optional label. toSeconds and toMillis convert it to totals, and
 * formatText renders the nonzero hours and minutes with localized unit words. tick advances the
 * time by one second as a count-up.
 */
package com.zenverel.appk.ingredients;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;

public class CookTime {
    private int hours;
    private int minutes;
    private int seconds;
    private String label;

    /**
     * For example, 135 gives minutes 15 and hours (135-15)/60 = 2. Seconds stay 0.
     */
    public CookTime(int totalMinutes){
        minutes = totalMinutes % 60;
        hours= (totalMinutes -minutes)/60;
    }

    public CookTime(int hours, int minutes){
        this.hours = hours;
        this.minutes = minutes;
    }

    public CookTime(int hours, int minutes, int seconds){
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Any failure resets both parts to 0, including a null string or one without a colon. For
     * example, "1:30" gives 1 h 30 min, "90" gives 0:0, and a third part such as ":15" is ignored.
     */
    public CookTime(String time){
        try {
            String[] split = time.split(":");
            hours = Integer.parseInt(split[0]);
            minutes = Integer.parseInt(split[1]);
        } catch (Exception ex){
            hours = 0;
            minutes = 0;
        }
        seconds = 0;
    }

    public CookTime(String time, String label){
        try {
            String[] split = time.split(":");
            this.hours = Integer.parseInt(split[0]);
            this.minutes = Integer.parseInt(split[1]);
            this.label = label;
        } catch (Exception ex){
            this.hours = 0;
            this.minutes = 0;
            this.label = label;
        }
    }

    public long toMillis(){
        return toSeconds()*1000;
    }

    /**
     * A zero-hour time starts with a space, so 0:45 gives " 45 " plus the minutes word. A zero
     * time gives an empty string.
     */
    public String formatText(LayoutManager context){
        String out = "";
        if (hours > 0){
            out += hours + " " +context.getString(R.string.hours);
        }
        if (minutes > 0){
            out += " " +minutes + " " + context.getString(R.string.minutes);
        }
        return out;
    }

    public void setHours(String hours) {
        try{
            this.hours = Integer.parseInt(hours);
        } catch (Exception ex){
            this.hours = 0;
        }

    }

    /**
     * For example, 1:30:15 gives (60+30)*60+15 = 5415.
     */
    public int toSeconds(){
        return (this.hours*60+this.minutes)*60+this.seconds;
    }

    public void setMinutes(String minutes) {
        try{
            this.minutes = Integer.parseInt(minutes);
        } catch (Exception ex){
            this.minutes = 0;
        }
    }

    public int getHours(){
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getLabel() {
        if (label != null)
            return label;
        return "";
    }

    /**
     * Seconds past 59 roll into minutes, and minutes past 59 roll into hours. Hours have no upper
     * bound.
     */
    public void tick() {
        if (seconds < 59)
            seconds++;
        else{
            seconds = 0;
            if (minutes < 59)
                minutes++;
            else {
                minutes = 0;
                hours++;
            }
        }
    }
}

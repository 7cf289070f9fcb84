/*
 * Pairs a timer id with a step; LayoutManager turns each stored entry into a recipe in progress at
 * that step.
 */
package com.zenverel.appk.common;

/**
 * One row of the Timers table: the timer id and its step.
 */
public class TimerEntry {
    private String id;
    private int step;

    public TimerEntry(String id, int step) {
        this.id = id;
        this.step = step;
    }

    public String getId() {
        return id;
    }

    public int getStep() {
        return step;
    }
}

/*
 * Robolectric tests of AbstractCountdown through a subclass that counts its onTick and onFinish
 * calls, using a 1000 ms interval. Time passes only when the main looper is idled, so each test
 * starts a countdown, runs the looper for a set span and checks the counts. The cases cover ticks
 * followed by one finish, pause stopping both, restarting after a pause and after the end, no run
 * without autoStart, and an immediate finish at zero length.
 */
package com.zenverel.appk.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class AbstractCountdownTest {

    static class Countdown extends AbstractCountdown {
        int ticks;
        int finishes;

        Countdown(long millis, boolean autoStart) {
            super(millis, 1000, autoStart);
        }

        @Override public void onTick(long millisUntilFinished) { ticks++; }

        @Override public void onFinish() { finishes++; }
    }

    @Test
    public void ticksEachIntervalThenFinishesOnce() {
        Countdown countdown = new Countdown(3000, true);
        countdown.start();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        // The tick count is bounded only from below, while the finish count must be exactly one.
        assertTrue(countdown.ticks >= 2);
        assertEquals(1, countdown.finishes);
    }

    @Test
    public void pauseStopsTicksAndFinish() {
        Countdown countdown = new Countdown(3000, true);
        countdown.start();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        countdown.pause();
        int ticks = countdown.ticks;
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        // After the pause, five more seconds produce no tick and no finish.
        assertEquals(ticks, countdown.ticks);
        assertEquals(0, countdown.finishes);
    }

    @Test
    public void startsAgainAfterPauseAndAfterTheEnd() {
        Countdown countdown = new Countdown(3000, true);
        countdown.start();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        countdown.pause();
        countdown.start();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, countdown.finishes);
        // Calling start after a finished run begins a second full run, so finishes reaches 2.
        countdown.start();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, countdown.finishes);
    }

    @Test
    public void withoutAutoStartNothingRuns() {
        Countdown countdown = new Countdown(3000, false);
        countdown.start();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, countdown.ticks);
        assertEquals(0, countdown.finishes);
    }

    @Test
    public void zeroLengthFinishesAtOnceWithoutTicks() {
        Countdown countdown = new Countdown(0, true);
        countdown.start();
        // At zero length, start calls onFinish before it returns, with no looper time and no tick.
        assertEquals(1, countdown.finishes);
        assertEquals(0, countdown.ticks);
    }
}

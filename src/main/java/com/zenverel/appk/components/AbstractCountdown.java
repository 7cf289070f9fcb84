package com.zenverel.appk.components;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Odpočítávací časovač s pravidelnými událostmi, který lze zastavit.
 *
 */
public abstract class AbstractCountdown {

    /**
     * Pravidelný interval pro získání události v milisekundách
     */
    private final long interval;

    /**
     * Umožňuje zastavení cyklického zpracování
     */
    private boolean stopped;

    /**
     * Zbývající čas v milisekundách
     */
    private long millisLeft;

    /**
     * Dočasné uložení zbývajícího času
     */
    private long pausedRemaining;

    /**
     * Čas (elapsedRealtime), kdy má časovač skončit
     */
    private long baseTime;

    /**
     * Boolean hodnota pro spuštění časovače při volání start()
     */
    private boolean autoStart;

    /**
     * Handler, který periodicky volá {@link #onTick(long)} a na konci {@link #onFinish()}
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Locks the same monitor as start(), so a tick never sees half-updated state.
            synchronized (AbstractCountdown.this) {
                long remaining = remainingTime();
                // The stopped flag is checked first, so no tick or finish follows pause().
                if (stopped) {
                    cancelHandler();
                } else if (remaining <= 0) {
                    cancelHandler();
                    AbstractCountdown.this.onFinish();
                } else if (remaining < interval) {
                    sendMessageDelayed(obtainMessage(1), remaining);
                } else {
                    long start = SystemClock.elapsedRealtime();
                    onTick(remaining);
                    // The time spent in onTick is subtracted from the delay. When it overruns,
                    // whole intervals are added: with interval 1000 and onTick taking 2300 ms, the
                    // delay goes -1300, -300, then 700.
                    long delay = interval - (SystemClock.elapsedRealtime() - start);
                    while (delay < 0) {
                        delay += interval;
                    }
                    sendMessageDelayed(obtainMessage(1), delay);
                }
            }
        }
    };

    /**
     * Konstruktor.
     *
     * @param millisLeft   Zbývající čas v milisekundách
     * @param interval     Interval mezi voláními onTick v milisekundách
     * @param autoStart    Zda se má časovač rozběhnout při volání start()
     */
    public AbstractCountdown(long millisLeft, long interval, boolean autoStart) {
        stopped = false;
        this.millisLeft = millisLeft;
        this.interval = interval;
        this.autoStart = autoStart;
    }

    /**
     * Zda je uložen čas čekající na spuštění.
     *
     * @return True- je nastaveno, False- není nastaveno
     */
    private boolean hasPending() {
        return pausedRemaining > 0;
    }

    /**
     * Spustí odpočet od uloženého zbývajícího času.
     */
    private void resume() {
        if (hasPending()) {
            millisLeft = pausedRemaining;
            // The deadline is absolute on elapsedRealtime, so the remaining time comes from the
            // clock, not from counting ticks.
            baseTime = SystemClock.elapsedRealtime() + millisLeft;

            Handler h = handler;
            h.sendMessage(h.obtainMessage(1));
            // This must be cleared because remainingTime returns the stored value while it is
            // nonzero.
            pausedRemaining = 0;
        }
    }

    /**
     * Výpočet zbývajícího času.
     *
     * @return Výsledný zbývající čas
     */
    private long remainingTime() {
        long timeLeft = 0;

        if (hasPending()) {
            timeLeft = pausedRemaining;
        } else {
            timeLeft = baseTime - SystemClock.elapsedRealtime();
            if (timeLeft < 0) {
                timeLeft = 0;
            }
        }

        return timeLeft;
    }

    /**
     * Volá se v každém intervalu se zbývajícím časem.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Odstraní čekající zprávy; handler zůstává pro další start().
     */
    public final void cancelHandler() {
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    /**
     * Připraví časovač ke spuštění a případně jej rozběhne.
     *
     * @return Tato instance
     */
    public final synchronized AbstractCountdown start() {
        // A start after pause() or after the end counts again.
        stopped = false;

        // A zero or negative length finishes at once, without ticks.
        if (millisLeft <= 0) {
            onFinish();
        } else {
            pausedRemaining = millisLeft;
        }

        // Without autoStart, the time is only stored.
        if (autoStart) {
            resume();
        }

        return this;
    }

    /**
     * Zastaví časovač.
     */
    public void pause() {
        stopped = true;
        cancelHandler();
    }

    /**
     * Volá se po doběhnutí časovače.
     */
    public abstract void onFinish();
}

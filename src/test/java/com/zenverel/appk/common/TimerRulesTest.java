/*
 * Robolectric tests of the timer rules. They cover the rows TimerServiceProvider stores for recipe
 * steps and how the main screen reopens them, how a TimerItem counts elapsed seconds, survives a
 * Parcel and stops at its total, and how Note takes its type from the noteType layout attribute.
 */
package com.zenverel.appk.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;

import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.ingredients.CookTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Timer rows, the timers the service hands to the timer list, and Note's type attribute. */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {

    /**
     * Renders each stored timer as id@step, in getTimers order, so the rows can be compared as one
     * string.
     */
    private static String rows(Context context) {
        List<String> rows = new ArrayList<>();
        for (TimerEntry entry : TimerServiceProvider.getTimers(context)) rows.add(entry.getId() + "@" + entry.getStep());
        return rows.toString();
    }

    @Test
    public void finishedTimersAreStoredUntilRemovedAndReopenedAsInProgress() {
        Context context = RuntimeEnvironment.getApplication();
        TimerServiceProvider.addTimer("gulas", 3, context);
        TimerServiceProvider.addTimer("bramboracka", 1, context);
        TimerServiceProvider.addTimer("custom_timer_1", 0, context);
        TimerServiceProvider.addTimer("palacinky", 2, context);
        TimerServiceProvider.addTimer("palacinky", 4, context);
        // Rows come back ordered by step rather than by insertion, one recipe may hold several
        // rows for different steps, and the custom_timer_1 row is not among them.
        assertEquals("[bramboracka@1, palacinky@2, gulas@3, palacinky@4]", rows(context));

        // Removing a recipe's timer removes all its rows.
        TimerServiceProvider.removeTimer("palacinky", context);
        assertEquals("[bramboracka@1, gulas@3]", rows(context));

        // The main screen reopens the stored rows as recipes in progress.
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        // Only the rows left after removal reappear, as a map from recipe id to step.
        assertEquals("{bramboracka=1, gulas=3}", TestSupport.startMainScreen().getRecipesInProgress().toString());
    }

    @Test
    public void timerItemCountsElapsedTimeAndStopsAtTheTotal() {
        TimerItem item = new TimerItem("gulas", "Guláš", "Duste", 2, new CookTime(0, 10, 0), new CookTime(0, 3, 20));
        // A ten-minute total less 3:20 elapsed leaves 600 - 200 = 400 seconds.
        assertEquals(400, item.remainingSeconds());
        // One tick adds a second of elapsed time, so 400 drops to 399.
        item.tickElapsed();
        assertEquals(399, item.remainingSeconds());

        // Sent to the timer list in a parcel: it comes back whole, seconds included.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // After writing, the read position must be rewound to 0, or createFromParcel would start
        // reading past the data.
        parcel.setDataPosition(0);
        TimerItem copy = (TimerItem) TimerItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(399, copy.remainingSeconds());
        assertEquals("gulas", copy.getId());
        assertEquals("Guláš", copy.getTitle());
        assertEquals("Duste", copy.getLabel());

        // A running item stops when elapsed reaches the total, before its own countdown ends.
        TimerItem running = new TimerItem("gulas", "Guláš", "Duste", 2, new CookTime(0, 0, 3), new CookTime(0, 0, 1));
        // A total of 3 s with 1 s elapsed leaves 2 seconds; five seconds of looper time is more
        // than enough to reach 0.
        running.start();
        TestSupport.idle(5);
        assertEquals(0, running.remainingSeconds());
    }

    @Test
    public void noteTypeComesFromTheLayoutAttribute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View item = LayoutInflater.from(activity).inflate(R.layout.store_credits_item, null);
        assertEquals(Note.NoteType.HEADER, ((Note) item.findViewById(R.id.item_title)).type);
        assertEquals(Note.NoteType.CONTENT, ((Note) item.findViewById(R.id.item_description)).type);
        assertEquals(Note.NoteType.ITEM, ((Note) item.findViewById(R.id.item_price)).type);
        assertEquals(Note.NoteType.STYLED_HEADER, new Note(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.noteType, "styled_header").build()).type);
        // An attribute set without noteType gives HEADER.
        assertEquals(Note.NoteType.HEADER, new Note(activity, Robolectric.buildAttributeSet().build()).type);
    }
}

/*
 * Robolectric tests of Selector, the wheel used in the dialogs, shown as an activity's content so
 * that it has a real size. Helpers build the rows, send synthetic touch sequences on their own
 * event clock, and idle the looper so scrolling can settle; the listener records each report as
 * position:label. The tests cover clamping of direct selection, which moves get reported, snapping
 * after drags and flings, the ends of the list, and the cookbook filter and category rows from
 * RecipeRepository, including empty and shrunk lists.
 */
package com.zenverel.appk.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.services.RecipeRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** WheelView's selection and snapping, and Selector's value mapping, on a Selector in a window. */
@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

    /**
     * Each report from the selection listener, as position:label.
     */
    private final List<String> reported = new ArrayList<>();
    private Selector selector;
    /**
     * Event time in uptime milliseconds, advanced by touch so the wheel sees real gaps between
     * events when it measures velocity.
     */
    private long time;

    /** A Selector of the rows "0".."9" shown in a window, as the dialogs' selectors are. */
    private void showNumbers(Activity activity) {
        List<SelectorItem> items = new ArrayList<>();
        // The label is the digit and the value is "v" plus the digit, so row 4 shows "4" and gives
        // "v4".
        for (int i = 0; i < 10; i++) items.add(new SelectorItem(String.valueOf(i), "v" + i));
        show(activity, items);
    }

    private void show(Activity activity, List<SelectorItem> items) {
        selector = new Selector(activity);
        selector.setItems(items, 0);
        selector.setOnItemSelectedListener((s, position, label) -> reported.add(position + ":" + label));
        activity.setContentView(selector, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TestSupport.idle(1);
    }

    /** Three rows are visible, so a row is a third of the wheel's height. */
    private int rowHeight() {
        return selector.getHeight() / 3;
    }

    private void touch(int action, float y, long afterMillis) {
        time += afterMillis;
        // All events use a fixed x of 50, meta state 0 and a shared down time of 0.
        MotionEvent event = MotionEvent.obtain(0, time, action, 50, y, 0);
        selector.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the wheel up by the distance (rows move up, later rows come to the centre), slowly or fast. */
    private void drag(float distance, boolean fling) {
        // The first move goes one pixel past the touch slop so the gesture counts as a drag; the
        // requested distance is measured from there.
        int slop = ViewConfiguration.get(selector.getContext()).getScaledTouchSlop();
        float y = 1000;
        time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, y, 0);
        touch(MotionEvent.ACTION_MOVE, y - slop - 1, 10);
        // A fling sends its moves 10 ms apart and lifts after 5 ms, giving a high velocity. A slow
        // drag waits 500 ms and repeats its last position, so the velocity at lift is near zero
        // and the wheel only snaps.
        touch(MotionEvent.ACTION_MOVE, y - slop - 1 - distance, fling ? 10 : 500);
        if (!fling) touch(MotionEvent.ACTION_MOVE, y - slop - 1 - distance, 500);
        touch(MotionEvent.ACTION_UP, y - slop - 1 - distance, fling ? 5 : 500);
        TestSupport.idle(3);
    }

    private void tap() {
        time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 500, 0);
        // A down and an up at the same point, 100 ms apart, with no move in between.
        touch(MotionEvent.ACTION_UP, 500, 100);
        TestSupport.idle(3);
    }

    @Test
    public void selectionIsClampedAndOnlyScrollsReportIt() {
        showNumbers(Robolectric.buildActivity(Activity.class).setup().get());
        // Out-of-range positions are clamped: -3 gives row 0, and 42 gives the last row, 9.
        selector.setSelectedItemPosition(-3);
        assertEquals(0, selector.getCurrentItemPosition());
        selector.setSelectedItemPosition(42);
        assertEquals(9, selector.getCurrentItemPosition());
        assertEquals("v9", selector.getSelectedValue());
        // Setting the position directly reports nothing.
        assertTrue(reported.isEmpty());

        // An animated scroll reports once it has settled, clamped to the last row.
        selector.scrollToPosition(4);
        assertTrue(reported.isEmpty());
        TestSupport.idle(2);
        assertEquals(4, selector.getCurrentItemPosition());
        selector.scrollToPosition(99);
        TestSupport.idle(2);
        // Scrolling to 99 clamps to 9, and each settled scroll adds exactly one report.
        assertEquals("[4:4, 9:9]", reported.toString());

        // New, shorter data keeps the position as far as the list reaches.
        List<SelectorItem> three = new ArrayList<>();
        for (int i = 0; i < 3; i++) three.add(new SelectorItem("n" + i, "w" + i));
        // Position 7 on three rows clamps to 2.
        selector.setItems(three, 7);
        assertEquals(2, selector.getCurrentItemPosition());
        assertEquals("w2", selector.getSelectedValue());
    }

    @Test
    public void dragsAndFlingsEndSnappedOnARowWithTheCallback() {
        showNumbers(Robolectric.buildActivity(Activity.class).setup().get());
        int row = rowHeight();
        assertTrue(row > 0);

        // A drag of 2.4 rows snaps to the nearest row, 2; a further 0.6 rows from row 2 reaches
        // 2.6 and snaps to 3.
        drag(2.4f * row, false);
        assertEquals("[2:2]", reported.toString());
        drag(0.6f * row, false);
        assertEquals(3, selector.getCurrentItemPosition());
        // Settled on a row: a tap moves nothing and reports nothing.
        tap();
        assertEquals("[2:2, 3:3]", reported.toString());

        // Past either end the wheel stops on the last or the first row.
        drag(40f * row, false);
        assertEquals("9:9", reported.get(reported.size() - 1));
        drag(-40f * row, false);
        assertEquals("0:0", reported.get(reported.size() - 1));

        // A fast swipe flings further than the finger went and still lands on a row.
        reported.clear();
        // A fast swipe of 1.2 rows carries past row 1 and reports once, where it settles.
        drag(1.2f * row, true);
        assertEquals(1, reported.size());
        assertTrue(selector.getCurrentItemPosition() > 1);
        assertEquals(selector.getCurrentItemPosition() + ":" + selector.getCurrentItemPosition(), reported.get(0));
        tap();
        assertEquals(1, reported.size());
    }

    @Test
    public void cookbookFilterValuesWithAll() {
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        LayoutManager manager = TestSupport.startMainScreen();
        RecipeRepository repository = RecipeRepository.getInstance();
        LinkedList<SelectorItem> filters = repository.getCookbookFilters();
        show(manager, filters);

        // "all" means no filter; the other rows give their value.
        assertEquals("", selector.getSelectedValue());
        selector.setSelectedItemPosition(1);
        assertEquals("all_cookbooks", selector.getSelectedValue());

        // selectValue scrolls to the row holding the value and reports its label.
        selector.selectValue("italska");
        TestSupport.idle(2);
        assertEquals("italska", selector.getSelectedValue());
        assertEquals(1, reported.size());
        // The reported label must be the cookbook's code.
        assertTrue(reported.get(0).endsWith(":" + repository.findCookbook("italska").getCode()));
        selector.selectValue("no_such_cookbook");
        TestSupport.idle(2);
        // A value that is not in the rows leaves the selection where it was.
        assertEquals("italska", selector.getSelectedValue());

        // A cookbook's categories: labels are names, values are the category ids.
        selector.setItems(repository.findCookbook("ceska").toRows(), 0);
        selector.selectValue("dezerty");
        TestSupport.idle(2);
        assertEquals("dezerty", selector.getSelectedValue());
        // In the ceska cookbook's rows, dezerty sits at position 2 with the label Desserts.
        assertEquals("2:Desserts", reported.get(reported.size() - 1));

        // No rows, or rows taken away under the selection, give no value.
        selector.setItems(new LinkedList<>(), 0);
        assertEquals("", selector.getSelectedValue());
        // The last row is selected, then the same list is cut down to its first row; the selected
        // index now lies past the end, and the value reads empty.
        selector.setItems(filters, filters.size() - 1);
        filters.subList(1, filters.size()).clear();
        assertEquals("", selector.getSelectedValue());
    }
}

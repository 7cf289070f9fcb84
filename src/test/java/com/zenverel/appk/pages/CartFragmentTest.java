/*
 * Drives the cart page of the main screen against a user document whose cart map is written before
 * the screen starts. Each cart entry is keyed by id and holds a sum and a done flag, with name,
 * unit and type added only for a custom entry. The tests read the table through its rows, pick a
 * category on the filter wheel, tick and long-press rows and use the clear dialog, then check both
 * the table and the stored map read back through userDoc. The fields uid and m are set by openCart
 * and used by cart and the assertions, so openCart must run first in each test.
 */
package com.zenverel.appk.pages;

import static com.zenverel.appk.pages.SavedFragmentTest.click;
import static com.zenverel.appk.pages.SavedFragmentTest.top;
import static com.zenverel.appk.pages.SavedFragmentTest.userDoc;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.dialogs.OptionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The shopping cart page: its items by category, ticking, removing and clearing. */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {

    private String uid;
    private LayoutManager m;

    /**
     * Catalogue entries get only sum and done; passing a name makes a custom entry, which also
     * carries the unit g and its type.
     */
    private static Map<String, Object> item(double sum, boolean done, String name, String type) {
        Map<String, Object> item = new HashMap<>();
        item.put("sum", sum);
        item.put("done", done);
        if (name != null) { item.put("name", name); item.put("jednotka", "g"); item.put("type", type); }
        return item;
    }

    /** A user whose cart holds potatoes, milk and eggs from the catalogue and a custom "Salt", then the cart page. */
    private View openCart(boolean milkDone) {
        TestSupport.acceptEula();
        uid = TestSupport.signInNewUser();
        Map<String, Object> cart = new HashMap<>();
        cart.put("brambory", item(500, false, null, null));
        cart.put("mleko", item(1000, milkDone, null, null));
        cart.put("vejce", item(6, false, null, null));
        cart.put("Salt", item(5, false, "Salt", "own"));
        // The cart is one field of the user's document, named from the uid plus _saved_suroviny,
        // written before the main screen starts.
        FirebaseFirestore.getInstance().collection("users").document(uid).update(uid + "_saved_suroviny", cart);
        TestSupport.idle(1);
        m = TestSupport.startMainScreen();
        // Tapping the cart button switches to the cart page, whose table view is returned.
        click(m.findViewById(R.id.cart));
        return m.findViewById(R.id.tab_saved_resources);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> cart() {
        // Reads the stored cart map again on every call, so each assertion sees the state after
        // the last action.
        return (Map<String, Map<String, Object>>) userDoc(uid).get(uid + "_saved_suroviny");
    }

    /** Texts of the rows' name cells (and group headers) of the cart table. */
    static List<String> rows(View table) {
        List<String> out = new ArrayList<>();
        ViewGroup content = table.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            // Group headers are plain TextViews; item rows are view groups whose first child is
            // the name cell, and empty groups are skipped.
            if (row instanceof TextView) out.add(((TextView) row).getText().toString());
            else if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0)
                out.add(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        }
        return out;
    }

    private static ViewGroup row(View table, String name) {
        ViewGroup content = table.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            // Only item rows have four children, so headers never match; the failure message lists
            // every row's text.
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() == 4
                    && name.equals(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString()))
                return (ViewGroup) row;
        }
        throw new AssertionError("no row " + name + " in " + rows(table));
    }

    @Test
    public void showsItemsByCategoryTicksThemAndRemovesOneByLongPress() throws Exception {
        View table = openCart(false);
        assertTrue(rows(table).containsAll(Arrays.asList("Potatoes", "Milk", "Eggs", "Salt")));
        // "all" and one entry for each type in the cart.
        Selector wheel = m.findViewById(R.id.tabs_filter_spinner);
        // Four entries: all, plus the potatoes' type, the type shared by milk and eggs, and own
        // for Salt.
        assertEquals(4, wheel.getItems().size());

        // The dairy type shows its header first, then milk and eggs in either order, which is why
        // those two are compared as a set.
        wheel.selectValue("mlecne");
        TestSupport.idle(1);
        assertEquals("Dairy", rows(table).get(0));
        assertEquals(new HashSet<>(Arrays.asList("Milk", "Eggs")), new HashSet<>(rows(table).subList(1, 3)));
        assertFalse(rows(table).contains("Potatoes"));

        // The tick box is the first child of the row's fourth cell.
        CheckBox tick = (CheckBox) ((ViewGroup) row(table, "Milk").getChildAt(3)).getChildAt(0);
        tick.performClick();
        TestSupport.idle(1);
        assertEquals(true, cart().get("mleko").get("done"));

        // A long press offers the removal; the filter stays on after it.
        View name = row(table, "Eggs").getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; with no ACTION_UP, waiting past the long-press delay makes the
        // press count as long.
        name.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(500);
        TestSupport.idle(1);
        // The removal asks for confirmation in the top overlay; submitting it deletes the entry
        // from the stored map, 4 entries down to 3.
        click(top(m).findViewById(R.id.alert_window_submit));
        assertFalse(cart().containsKey("vejce"));
        assertEquals(3, cart().size());
        // The dairy filter is still applied, so only its header and Milk remain.
        assertEquals(Arrays.asList("Dairy", "Milk"), rows(table).subList(0, 2));
        assertFalse(rows(table).contains("Eggs"));
        // however often the cart changed, its rows keep most of the table's height
        int rowsHeight = table.findViewById(R.id.content).getHeight();
        assertTrue(rowsHeight + " of " + table.getHeight(), rowsHeight > table.getHeight() / 2);
    }

    @Test
    public void clearsTickedItemsThenAllAfterConfirmation() {
        View table = openCart(true);
        // With milk ticked, the clear button opens an options dialog that offers clearing the
        // ticked items.
        click(m.findViewById(R.id.cart_clear_list_btn));
        assertTrue(top(m) instanceof OptionsDialog);
        ArrayList<View> options = new ArrayList<>();
        top(m).findViewsWithText(options, m.getString(R.string.clear_checked_ingredients), View.FIND_VIEWS_WITH_TEXT);
        // The option's text sits inside a clickable parent, so the parent is clicked; a
        // confirmation follows.
        click((View) options.get(0).getParent());
        click(top(m).findViewById(R.id.alert_window_submit));
        // Only the ticked milk goes: 4 entries down to 3.
        assertEquals(3, cart().size());
        assertFalse(cart().containsKey("mleko"));

        // With nothing ticked only "clear all" is offered.
        m.closeTopOverlay();
        click(m.findViewById(R.id.cart_clear_list_btn));
        options.clear();
        top(m).findViewsWithText(options, m.getString(R.string.clear_checked_ingredients), View.FIND_VIEWS_WITH_TEXT);
        // Nothing is ticked any more, so the clear-ticked option is absent.
        assertTrue(options.isEmpty());
        top(m).findViewsWithText(options, m.getString(R.string.clear_all_ingredients), View.FIND_VIEWS_WITH_TEXT);
        click((View) options.get(0).getParent());
        // Cancel leaves all three entries; the same option is then chosen again and confirmed.
        click(top(m).findViewById(R.id.alert_window_cancel));
        assertEquals(3, cart().size());
        click((View) options.get(0).getParent());
        click(top(m).findViewById(R.id.alert_window_submit));
        assertTrue(cart().isEmpty());
        // An empty cart shows the empty text as its first row.
        assertEquals(m.getString(R.string.empty), rows(table).get(0));
    }
}

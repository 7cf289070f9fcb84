/*
 * Drives the main screen under Robolectric to check the three ways an item reaches the user's
 * shopping cart: the add button on a recipe's ingredient row, the catalogue search dialog, and the
 * custom item dialog. Each test signs in a fresh user and acts on the overlay that top returns. It
 * then reads the cart back from the user document, where it is a map of item maps stored under a
 * field named from the uid. Refusals are checked by the latest toast text and by the cart staying
 * unchanged.
 */
package com.zenverel.appk.dialogs;

import static com.zenverel.appk.pages.SavedFragmentTest.click;
import static com.zenverel.appk.pages.SavedFragmentTest.top;
import static com.zenverel.appk.pages.SavedFragmentTest.userDoc;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.components.Selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Adding to the shopping cart: from a recipe's ingredient row, from the catalogue search, as a custom item. */
@RunWith(RobolectricTestRunner.class)
public class IngredientDialogsTest {

    /**
     * Kept so cart() can build the per-user field name in the user document.
     */
    private String uid;
    private LayoutManager m;

    /**
     * The main screen starts only after the sign-in, so it opens for this new user.
     */
    @Before
    public void start() {
        TestSupport.acceptEula();
        uid = TestSupport.signInNewUser();
        m = TestSupport.startMainScreen();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> cart() {
        // Until something is added the field is absent, so an empty map is returned in its place
        // and callers can use isEmpty or containsKey without a null check.
        Map<String, Map<String, Object>> cart = (Map<String, Map<String, Object>>) userDoc(uid).get(uid + "_saved_suroviny");
        return cart == null ? new java.util.HashMap<>() : cart;
    }

    /**
     * findViewsWithText matches any text that contains the name, ignoring case, so the loop keeps
     * only an exact match; its parent is the ingredient row. If no exact match exists, the test
     * fails.
     */
    private static ViewGroup rowNamed(View root, String name) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (((TextView) v).getText().toString().equals(name)) return (ViewGroup) v.getParent();
        throw new AssertionError("no " + name);
    }

    /**
     * Writes into an EditText of the topmost overlay, so the dialog holding that id must already
     * be open.
     */
    private void type(int id, String text) {
        ((EditText) top(m).findViewById(id)).setText(text);
    }

    @Test
    public void recipeRowAddsItsAmountForThePickedPortionsAndAddingAgainSums() {
        m.openRecipe("gulas", 0);
        TestSupport.idle(3);
        ViewGroup row = rowNamed(m.getDetailPage().getView(), "Beef");
        // In the row, child 1 shows the amount for the page's current portions, and child 3 wraps
        // the add icon.
        String shown = ((TextView) row.getChildAt(1)).getText().toString();
        ImageView add = (ImageView) ((ViewGroup) row.getChildAt(3)).getChildAt(0);
        click(add);
        assertTrue(top(m) instanceof AddIngredientDialog);
        EditText amount = top(m).findViewById(R.id.detail_mnozstvi_count);
        // Per-portion amount derived from the page: a shown 500 with 4 portions gives 125, so
        // picking 2 portions should show 250.
        float perPortion = Float.parseFloat(shown) / m.getDetailPage().getPortions();
        // The dialog may format the amount with a decimal comma, so it is turned into a point
        // before parsing.
        assertEquals(Float.parseFloat(shown), Float.parseFloat(amount.getText().toString().replace(",", ".")), 0.01);

        ((Selector) top(m).findViewById(R.id.detail_porce_options_scroll)).selectValue("2");
        // One idle step lets the portion change recompute the amount field before it is read.
        TestSupport.idle(1);
        assertEquals(perPortion * 2, Float.parseFloat(amount.getText().toString().replace(",", ".")), 0.01);
        click(top(m).findViewById(R.id.alert_window_submit));
        // The cart is keyed by the catalogue id, not the shown name, and the sum is read as Number
        // because the stored value may come back as a Long or a Double.
        assertEquals(perPortion * 2, ((Number) cart().get("hovezi_maso").get("sum")).floatValue(), 0.01);
        // Once the item is in the cart, the row's add icon switches to the done mark.
        assertEquals(R.mipmap.done, shadowOf(add.getDrawable()).getCreatedFromResId());

        // An empty or unreadable amount is refused.
        for (String typed : new String[] {"", "."}) {
            click(add);
            type(R.id.detail_mnozstvi_count, typed);
            click(top(m).findViewById(R.id.alert_window_submit));
            assertEquals(m.getString(R.string.resource_submit_sum_error), ShadowToast.getTextOfLatestToast());
        }
        // Neither refused attempt changed the stored sum.
        assertEquals(perPortion * 2, ((Number) cart().get("hovezi_maso").get("sum")).floatValue(), 0.01);

        // A decimal comma is read as a point, and the amount adds to the one in the cart.
        click(add);
        type(R.id.detail_mnozstvi_count, "1,5");
        click(top(m).findViewById(R.id.alert_window_submit));
        // With 2 portions of 125 already stored, typing 1,5 gives 250 + 1.5 = 251.5.
        assertEquals(perPortion * 2 + 1.5f, ((Number) cart().get("hovezi_maso").get("sum")).floatValue(), 0.01);
    }

    /**
     * Types the query, picks the category, and idles so the selection applies before the find
     * button is pressed. It then returns the result rows' texts in their shown order.
     */
    private List<String> search(String text, String type) {
        type(R.id.tabs_add_polozka_search, text);
        ((Selector) top(m).findViewById(R.id.tabs_existing_category)).selectValue(type);
        TestSupport.idle(1);
        click(top(m).findViewById(R.id.tabs_find_resource_btn));
        TestSupport.idle(1);
        ViewGroup results = top(m).findViewById(R.id.tabs_add_surovina_results);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) names.add(((TextView) results.getChildAt(i)).getText().toString());
        return names;
    }

    @Test
    public void catalogueSearchByPrefixAndTypeAddsTheAmountTyped() {
        click(m.findViewById(R.id.cart));
        click(m.findViewById(R.id.tabs_add_surovina_btn));
        assertTrue(top(m) instanceof IngredientSearchDialog);
        // A mixed-case "mIL" still finds Milk, so matching ignores case, and "all" does not filter
        // by category.
        assertEquals(Arrays.asList("Milk"), search("mIL", "all"));
        // An empty query lists the whole category; the comparison uses sets because the order is
        // not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Milk", "Eggs", "Parmesan")), new HashSet<>(search("", "mlecne")));
        assertEquals(Arrays.asList("Potatoes"), search("p", "zelenina"));

        // The results still hold the last search, so child 0 is the Potatoes row.
        ViewGroup results = top(m).findViewById(R.id.tabs_add_surovina_results);
        View potatoes = results.getChildAt(0);
        // Each submit closes only the amount dialog and leaves the search results below it, so the
        // same row can be tapped again.
        click(potatoes);
        assertTrue(top(m) instanceof ExistingIngredientDialog);
        click(top(m).findViewById(R.id.alert_window_submit));
        assertEquals(m.getString(R.string.resource_submit_sum_error), ShadowToast.getTextOfLatestToast());
        assertFalse(cart().containsKey("brambory"));

        click(potatoes);
        type(R.id.tabs_add_polozka_existing_mnozstvi, ".");
        click(top(m).findViewById(R.id.alert_window_submit));
        assertEquals(m.getString(R.string.resource_submit_sum_error), ShadowToast.getTextOfLatestToast());
        assertFalse(cart().containsKey("brambory"));

        click(potatoes);
        type(R.id.tabs_add_polozka_existing_mnozstvi, "300");
        click(top(m).findViewById(R.id.alert_window_submit));
        assertEquals(m.getString(R.string.resource_submit_success), ShadowToast.getTextOfLatestToast());
        click(potatoes);
        type(R.id.tabs_add_polozka_existing_mnozstvi, "199,5");
        click(top(m).findViewById(R.id.alert_window_submit));
        // The two accepted amounts add up: 300 + 199.5 = 499.5.
        assertEquals(499.5f, ((Number) cart().get("brambory").get("sum")).floatValue(), 0.01);

        // The cart page shows what was added.
        m.closeTopOverlay();
        ArrayList<View> shown = new ArrayList<>();
        m.findViewById(R.id.tab_saved_resources).findViewsWithText(shown, "Potatoes", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
    }

    /**
     * Submitting the search dialog without picking a result opens the custom item dialog. A null
     * type leaves the selector at its default.
     */
    private void customItem(String name, String amount, String type) {
        click(m.findViewById(R.id.tabs_add_surovina_btn));
        click(top(m).findViewById(R.id.alert_window_submit));
        assertTrue(top(m) instanceof NewIngredientDialog);
        type(R.id.tabs_new_name, name);
        type(R.id.tabs_add_polozka_new_mnozstvi, amount);
        if (type != null) {
            ((Selector) top(m).findViewById(R.id.tabs_add_new_type)).selectValue(type);
            TestSupport.idle(1);
        }
        click(top(m).findViewById(R.id.alert_window_submit));
    }

    @Test
    public void customItemNeedsNameAndAmountAndKeepsItsOwnName() {
        click(m.findViewById(R.id.cart));
        customItem("", "2", null);
        assertEquals(m.getString(R.string.resource_submit_name_error), ShadowToast.getTextOfLatestToast());
        customItem("Salt", "", null);
        assertEquals(m.getString(R.string.resource_submit_sum_error), ShadowToast.getTextOfLatestToast());
        customItem("Salt", ".", null);
        assertEquals(m.getString(R.string.resource_submit_sum_error), ShadowToast.getTextOfLatestToast());
        // None of the three refused forms wrote anything to the cart.
        assertTrue(cart().isEmpty());

        customItem("Salt", "2,5", "koreni");
        assertEquals(m.getString(R.string.resource_added_success), ShadowToast.getTextOfLatestToast());
        customItem("Pepper", "1", null);
        // A custom item of the same name is not added again.
        customItem("Salt", "4", null);
        // Custom items are keyed by the name typed. The second Salt left the first entry's sum of
        // 2.5 and its type untouched.
        Map<String, Object> salt = cart().get("Salt");
        assertEquals("Salt", salt.get("name"));
        assertEquals(2.5f, ((Number) salt.get("sum")).floatValue(), 0.01);
        assertEquals("koreni", salt.get("type"));
        // No unit is picked in the form, so the first entry of the units array is stored.
        assertEquals(m.getResources().getStringArray(R.array.units)[0], salt.get("jednotka"));
        assertTrue(cart().containsKey("Pepper"));
    }
}

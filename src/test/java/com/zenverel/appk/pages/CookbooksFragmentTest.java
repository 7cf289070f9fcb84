/*
 * Exercises the overview page of the main screen: the home lists, the cookbook buttons with their
 * category contents, the user's own cookbook, and staying usable after a settings restart. Static
 * helpers read what a user would see: texts flattens the visible texts of a view tree, find
 * locates one text, click taps it through its clickable ancestor, and scrollToEnd pages a result
 * list to its end. Each test accepts the EULA and signs in a fresh user before starting the main
 * screen.
 */
package com.zenverel.appk.pages;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.components.CookbookButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CookbooksFragmentTest {

    /** The visible texts under v, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An invisible view hides its whole subtree, and every text is trimmed so padding spaces
        // don't change the comparison.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static View find(View v, String text) {
        // Depth-first search in child order, returning the first visible TextView whose trimmed
        // text equals the given one, or null when none does.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the visible text under root as a user would: the nearest view up to root that takes the click. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (v != root && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        TestSupport.idle(2);
    }

    /** Scrolls a result list to its end, page by page, as the user's scrolling does. */
    static void scrollToEnd(View list) {
        // Four rounds of jumping far past the end; a jump can load a further page, which the next
        // round then reaches.
        for (int i = 0; i < 4; i++) {
            list.scrollTo(0, 100000);
            // Calls the tree observer's dispatchOnScrollChanged so listeners waiting for scroll
            // events run after each jump.
            ReflectionHelpers.callInstanceMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged");
            TestSupport.idle(2);
        }
    }

    /**
     * A recipe in the own cookbook, authored by uid under category Stews; a null name leaves
     * name_english out entirely.
     */
    static Map<String, Object> ownRecipe(String uid, String name) {
        Map<String, Object> r = new HashMap<>();
        r.put("author", uid);
        r.put("country", "own");
        r.put("obor", "Stews");
        if (name != null) r.put("name_english", name);
        return r;
    }

    @Test
    public void homeListsShowMessageAndTopRecipesAndOpenOne() {
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        LayoutManager m = TestSupport.startMainScreen();
        View list = m.getOverviewPage().getView().findViewById(R.id.results_layout);
        scrollToEnd(list);
        List<String> t = texts(list);
        assertTrue(t.get(0).startsWith("Welcome!"));
        // Header positions come from the flattened texts; the welcome message takes index 0, and
        // liked above newest + 1 requires at least one new recipe between the two headers.
        int newest = t.indexOf(m.getString(R.string.new_recipes));
        int liked = t.indexOf(m.getString(R.string.most_liked)), cooked = t.indexOf(m.getString(R.string.most_cooked));
        // the newest recipes come first, then the most liked and the most cooked
        assertTrue(t.toString(), newest == 1 && liked > newest + 1 && cooked > liked);
        // by liked_count: goulash (3) before potato soup (2); by cooked_count: potato soup (3) first
        List<String> top = t.subList(liked, t.size());
        assertTrue(top.indexOf("Beef goulash") > 0 && top.indexOf("Beef goulash") < top.indexOf("Potato soup"));
        // The first entry after the most-cooked header must be potato soup.
        assertEquals("Potato soup", t.get(cooked + 1));

        click(list, "Beef goulash");
        assertTrue(m.getDetailPage().isVisible());
        assertEquals("Beef goulash", ((TextView) m.findViewById(R.id.detail_header)).getText().toString());
        // Back from the detail page returns to the overview.
        m.onBackPressed();
        TestSupport.idle(1);
        assertTrue(m.getOverviewPage().isVisible() && !m.getDetailPage().isVisible());
    }

    @Test
    public void enoughLikesMoveARecipeToTheTopOfTheMostLiked() {
        TestSupport.acceptEula();
        List<String> likers = new ArrayList<>();
        try {
            // pancakes (1 like) past goulash (3)
            for (int i = 0; i < 3; i++) {
                // Three fresh users each like pancakes once, taking it from 1 like to 4, past
                // goulash's 3.
                likers.add(TestSupport.signInNewUser());
                LayoutManager m = TestSupport.startMainScreen();
                m.openRecipe("palacinky", 0);
                TestSupport.idle(3);
                m.findViewById(R.id.detail_like_btn).performClick();
            }
            // A fresh main screen loads the home lists again so the new counts are shown.
            LayoutManager m = TestSupport.startMainScreen();
            View list = m.getOverviewPage().getView().findViewById(R.id.results_layout);
            scrollToEnd(list);
            List<String> t = texts(list);
            assertEquals("Pancakes", t.get(t.indexOf(m.getString(R.string.most_liked)) + 1));
        } finally {
            // The liking users are deleted even when an assertion fails.
            for (String uid : likers) TestSupport.deleteUser(uid);
        }
    }

    @Test
    public void theMainScreenShownAgainAfterASettingsRestartOpensRecipes() {
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        // The activity is built by hand from an intent carrying the uid, so its controller can
        // later be stopped and restarted.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LayoutManager.class).putExtra("uid", FirebaseAuth.getInstance().getUid());
        ActivityController<LayoutManager> earlier = Robolectric.buildActivity(LayoutManager.class, start).setup();
        LayoutManager m = earlier.get();
        TestSupport.idle(3);
        // full screen, "Restart now": LoadingPage and a newer LayoutManager above; Back leaves both
        m.findViewById(R.id.settings_btn).performClick();
        m.findViewById(R.id.settings_layout_fullscreen).performClick();
        m.findViewById(R.id.alert_window_submit).performClick();
        // The earlier screen is paused and stopped before LoadingPage is built from the intent it
        // started.
        earlier.pause().stop();
        ActivityController<LoadingPage> loading = Robolectric.buildActivity(LoadingPage.class, shadowOf(m).getNextStartedActivity()).setup();
        TestSupport.idle(3);
        loading.pause().stop();
        // The newer LayoutManager is built from the intent LoadingPage started, after LoadingPage
        // itself is paused and stopped.
        ActivityController<LayoutManager> newer = Robolectric.buildActivity(LayoutManager.class, shadowOf(loading.get()).getNextStartedActivity()).setup();
        TestSupport.idle(3);
        newer.get().onBackPressed();
        // Back on the newer screen finishes it; the newer screen and LoadingPage are destroyed and
        // the earlier screen is brought back.
        assertTrue(newer.get().isFinishing());
        newer.pause().stop().destroy();
        loading.destroy();
        earlier.restart().resume();

        // The earlier screen, though it started the restart, must still open a recipe and start
        // cooking it.
        click(m.getOverviewPage().getView(), "Pancakes");
        assertTrue(m.isRecipeOpen() && m.getDetailPage().isVisible());
        m.findViewById(R.id.act_cooking_start).performClick();
        m.findViewById(R.id.pan).performClick();
        TestSupport.idle(1);
        // The picker body shows exactly one text, the open recipe's name.
        assertEquals("[Pancakes]", texts(m.findViewById(R.id.recipe_picker_body)).toString());
    }

    @Test
    public void cookbookButtonsOpenCategoriesAndTheirRecipes() {
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        LayoutManager m = TestSupport.startMainScreen();
        View root = m.getOverviewPage().getView();
        View list = root.findViewById(R.id.results_layout);
        ViewGroup buttons = root.findViewById(R.id.country_buttons);
        // Four cookbook buttons, the fourth being the coming-soon one.
        assertEquals(4, buttons.getChildCount());
        // the coming-soon cookbook comes last, locked: a tap selects nothing
        assertEquals(m.getString(R.string.coming_soon), texts(buttons.getChildAt(3)).get(1));
        click(buttons.getChildAt(3), "Asian cuisine");
        // Tapping the locked cookbook leaves no cookbook selected.
        assertEquals(null, m.getOverviewPage().getSelectedCookbook());

        click(root, "Czech cuisine");
        // Inside a catalogue cookbook the back button shows and the create button stays hidden.
        assertEquals(View.VISIBLE, root.findViewById(R.id.country_back_btn).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.act_cookbooks_create).getVisibility());
        List<String> contents = texts(list);
        // The contents hold an All entry, an empty text and the categories in order.
        assertEquals(contents.toString(), "[Contents, All, , Soups, Main dishes, Desserts]", contents.toString());

        click(list, "Soups");
        assertTrue(texts(list).contains("Potato soup"));
        // Selecting Soups narrows the list to that category.
        assertFalse(texts(list).contains("Beef goulash"));

        // back to the contents through the cookbook's wheel, then "All": every recipe of this cookbook only
        CookbookButton czech = m.getOverviewPage().getSelectedCookbook();
        ((com.zenverel.appk.components.Selector) czech.findViewById(R.id.obory_spinner)).selectValue("content");
        TestSupport.idle(2);
        click(list, m.getString(R.string.all));
        List<String> all = texts(list);
        assertTrue(all.toString(), all.containsAll(java.util.Arrays.asList("Beef goulash", "Pancakes", "Potato soup")));
        assertFalse(all.contains("Mushroom risotto"));

        // The back button leaves the cookbook and brings back the home lists.
        root.findViewById(R.id.country_back_btn).performClick();
        TestSupport.idle(2);
        assertEquals(null, m.getOverviewPage().getSelectedCookbook());
        assertTrue(texts(list).contains(m.getString(R.string.new_recipes)));
    }

    @Test
    public void ownCookbookListsTheUsersRecipesAndOffersCreate() {
        TestSupport.acceptEula();
        String uid = TestSupport.signInNewUser();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // a recipe without a name comes first and is skipped; it must not stop the others
        db.collection("recepty").document(uid + "_a").set(ownRecipe(uid, null));
        db.collection("recepty").document(uid + "_b").set(ownRecipe(uid, "My stew"));
        TestSupport.idle(1);
        LayoutManager m = TestSupport.startMainScreen();
        View root = m.getOverviewPage().getView();
        View list = root.findViewById(R.id.results_layout);

        // The own cookbook opens from its button text and, unlike a catalogue cookbook, shows the
        // create button.
        click(root, m.getString(R.string.own_recipes));
        assertEquals(View.VISIBLE, root.findViewById(R.id.act_cookbooks_create).getVisibility());
        // Only the Stews category appears, taken from the user's recipes.
        assertEquals("[Contents, All, , Stews]", texts(list).toString());
        click(list, "Stews");
        assertTrue(texts(list).contains("My stew"));

        root.findViewById(R.id.act_cookbooks_create).performClick();
        // Create starts CreatePage as a new activity instead of switching pages inside the main
        // screen.
        assertEquals(CreatePage.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives the saved page through LayoutManager under Robolectric and checks both what it shows and
 * what is stored in the signed-in user's Firestore document. Each test signs in a fresh user and
 * opens the page with openSaved. It then walks the page with click, which idles after every click
 * so the next assertion sees the result. Overlays are found with top, row texts with texts and
 * nested views with findById. The helpers share the fields uid and m, so openSaved must run before
 * any helper that uses m. Recipe lists are checked through the user document field named uid +
 * "_receptylist_" + list name.
 */
package com.zenverel.appk.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.dialogs.AboutDialog;
import com.zenverel.appk.dialogs.ManageListsDialog;
import com.zenverel.appk.dialogs.OverlayWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The saved page: its tiles, liked and cooked recipes, recipe lists and the chef-only planner. */
@RunWith(RobolectricTestRunner.class)
public class SavedFragmentTest {

    /**
     * Id of the user signed in before each test; it keys the user document and the per-list field
     * names.
     */
    private String uid;
    /**
     * Main screen of the current test, set by openSaved and replaced when a test restarts the
     * screen, so helpers always act on the newest one.
     */
    private LayoutManager m;

    /**
     * Runs before each test, so every test starts with the licence accepted and its own new user.
     */
    @Before
    public void signIn() {
        TestSupport.acceptEula();
        uid = TestSupport.signInNewUser();
    }

    /**
     * Walks the root's children from the last one down, so the OverlayWindow added most recently,
     * which is drawn on top, wins; returns null when no overlay is open.
     */
    public static OverlayWindow top(LayoutManager m) {
        ViewGroup root = m.findViewById(R.id.layout_manager_parent);
        for (int i = root.getChildCount() - 1; i >= 0; i--)
            if (root.getChildAt(i) instanceof OverlayWindow) return (OverlayWindow) root.getChildAt(i);
        return null;
    }

    /**
     * Idling right after the click lets tests chain clicks without idling themselves.
     */
    public static void click(View v) {
        v.performClick();
        TestSupport.idle(1);
    }

    /**
     * Returns the document's raw field map, so list fields compare equal to plain Java Lists in
     * the assertions.
     */
    public static Map<String, Object> userDoc(String uid) {
        return TestSupport.read("users", uid).getData();
    }

    /** Texts of the views with the given id under root, in layout order. */
    static List<String> texts(View root, int id) {
        // Depth-first in child order, with the root checked before its children; for the rows of a
        // list this gives their names top to bottom, and an empty list when nothing matches.
        List<String> out = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    /**
     * Clicking the main screen's list button is the way in; the returned view is the saved page's
     * root, which the tests search.
     */
    private View openSaved() {
        m = TestSupport.startMainScreen();
        click(m.findViewById(R.id.list));
        assertTrue(m.getTabsPage().isVisible());
        return m.getTabsPage().getView();
    }

    /**
     * Expected row texts come from the repository's subtitle for the id, so the assertions
     * hard-code no recipe names.
     */
    private String title(String recipeId) {
        return com.zenverel.appk.services.RecipeRepository.getInstance().findRecipe(recipeId).getSubtitle();
    }

    @Test
    public void tilesOpenTheirTabsAndBackReturnsToNavigation() {
        View root = openSaved();
        // A freshly opened page starts on the tile grid.
        assertEquals(SavedFragment.SavedTab.NAVIGATION, m.getTabsPage().getTab());
        assertEquals(View.VISIBLE, root.findViewById(R.id.act_saved_navigation).getVisibility());

        click(root.findViewById(R.id.saved_navigation_lists));
        assertEquals(SavedFragment.SavedTab.LISTS, m.getTabsPage().getTab());
        // Opening a tab swaps the grid for that tab's own toolbar.
        assertEquals(View.VISIBLE, root.findViewById(R.id.saved_lists_toolbar).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.act_saved_navigation).getVisibility());
        click(root.findViewById(R.id.saved_navigation_back));
        assertEquals(SavedFragment.SavedTab.NAVIGATION, m.getTabsPage().getTab());

        click(root.findViewById(R.id.saved_navigation_liked));
        assertEquals(m.getString(R.string.liked_recipes), ((TextView) root.findViewById(R.id.saved_navigation_header)).getText().toString());
        // The system back press returns to the grid, just as the back button does.
        m.onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(R.id.act_saved_navigation).getVisibility());

        click(root.findViewById(R.id.saved_navigation_cooked));
        assertEquals(m.getString(R.string.cooked_recipes), ((TextView) root.findViewById(R.id.saved_navigation_header)).getText().toString());
        click(root.findViewById(R.id.saved_navigation_back));

        // The planner is for chefs only: a plain user sees the lock, and the tile offers the pro feature.
        ImageView plannerIcon = root.findViewById(R.id.saved_navigation_planner_icon);
        // The icon is compared by the resource its drawable was created from.
        assertEquals(R.mipmap.lock, shadowOf(plannerIcon.getDrawable()).getCreatedFromResId());
        click(root.findViewById(R.id.saved_navigation_planner));
        // The click leaves the tab at NAVIGATION and puts an AboutDialog on top.
        assertEquals(SavedFragment.SavedTab.NAVIGATION, m.getTabsPage().getTab());
        assertTrue(top(m) instanceof AboutDialog);
    }

    @Test
    public void likedAndCookedTabsFollowTheUser() {
        // The liked field is written straight into Firestore before the page opens, so the tab
        // must take its first contents from the document.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("liked", new ArrayList<>(Arrays.asList("gulas")));
        TestSupport.idle(1);
        View root = openSaved();
        click(root.findViewById(R.id.saved_navigation_liked));
        assertEquals(Arrays.asList(title("gulas")), texts(root, R.id.scrollable_view_name));

        // Liking a recipe on its page adds it to the liked tab that is still open.
        m.openRecipe("palacinky", 0);
        TestSupport.idle(3);
        click(m.getDetailPage().getView().findViewById(R.id.detail_like_btn));
        click(m.findViewById(R.id.list));
        // Order matters: the new like is appended after the earlier one, both on screen and in the
        // stored array.
        assertEquals(Arrays.asList(title("gulas"), title("palacinky")), texts(root, R.id.scrollable_view_name));
        assertEquals(Arrays.asList("gulas", "palacinky"), userDoc(uid).get("liked"));

        // Cooking one marks it cooked.
        m.openRecipe("rizoto", 0);
        TestSupport.idle(3);
        // markCooked is called on the detail page directly rather than through a view.
        m.getDetailPage().markCooked();
        TestSupport.idle(1);
        click(m.findViewById(R.id.list));
        // Back to the grid first, because the cooked tile is only on it.
        click(root.findViewById(R.id.saved_navigation_back));
        click(root.findViewById(R.id.saved_navigation_cooked));
        assertEquals(Arrays.asList(title("rizoto")), texts(root, R.id.scrollable_view_name));
        // The cooked field holds only rizoto, so liking palacinky did not touch it.
        assertEquals(Arrays.asList("rizoto"), userDoc(uid).get("cooked"));

        // A recipe cooked while the liked tab is open leaves the liked recipes shown.
        click(root.findViewById(R.id.saved_navigation_back));
        click(root.findViewById(R.id.saved_navigation_liked));
        m.openRecipe("gulas", 0);
        TestSupport.idle(3);
        m.getDetailPage().markCooked();
        TestSupport.idle(1);
        click(m.findViewById(R.id.list));
        // gulas is now both liked and cooked, and the open liked tab still shows both liked
        // recipes in their order.
        assertEquals(Arrays.asList(title("gulas"), title("palacinky")), texts(root, R.id.scrollable_view_name));
        TestSupport.deleteUser(uid);
    }

    /**
     * Two submits: the first on the ManageListsDialog, the second after the name is typed into the
     * edit field; top(m) is looked up after every click rather than held, since a click can put
     * another overlay on top.
     */
    private void createList(View root, String name) {
        click(root.findViewById(R.id.tabs_add_recipe_btn));
        assertTrue(top(m) instanceof ManageListsDialog);
        click(top(m).findViewById(R.id.alert_window_submit));
        ((EditText) top(m).findViewById(R.id.alert_window_edit)).setText(name);
        click(top(m).findViewById(R.id.alert_window_submit));
    }

    /**
     * Opens the recipe's detail page and saves it through the save dialog; the dialog is held in a
     * local, so every lookup hits the same overlay even after option_list is clicked.
     */
    private void saveToList(String recipeId, String listName) {
        m.openRecipe(recipeId, 0);
        TestSupport.idle(3);
        click(m.getDetailPage().getView().findViewById(R.id.detail_save_recipe));
        OverlayWindow dialog = top(m);
        click(dialog.findViewById(R.id.option_list));
        // A null listName submits with whatever list the dialog's selector already shows.
        if (listName != null) {
            ((Selector) dialog.findViewById(R.id.detail_add_to_list_lists)).selectValue(listName);
            TestSupport.idle(1);
        }
        click(dialog.findViewById(R.id.alert_window_submit));
    }

    @Test
    public void listsAreCreatedFilledShownEmptiedAndDeletedAndSurviveAReload() {
        View root = openSaved();
        click(root.findViewById(R.id.saved_navigation_lists));
        Selector wheel = root.findViewById(R.id.tabs_recipes_filter_spinner);
        // With no lists yet, the list wheel is hidden.
        assertEquals(View.GONE, wheel.getVisibility());
        createList(root, "Dinner");
        createList(root, "Lunch");
        // Closes every overlay the two createList calls left open before the tab is used again.
        closeOverlays();
        // A new list is stored at once as an empty array under its field.
        assertEquals(new ArrayList<>(), userDoc(uid).get(uid + "_receptylist_Dinner"));
        // The wheel of lists made on this tab works at once.
        assertEquals(View.VISIBLE, wheel.getVisibility());
        wheel.selectValue("Lunch");
        TestSupport.idle(1);

        // Lunch is picked both on the tab and in the save dialog, so the tab later shows the list
        // that received the recipe.
        saveToList("gulas", "Lunch");
        assertEquals(m.getString(R.string.recipe_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("gulas"), userDoc(uid).get(uid + "_receptylist_Lunch"));
        assertEquals(new ArrayList<>(), userDoc(uid).get(uid + "_receptylist_Dinner"));
        // Back on the tab, the shown list has the recipe.
        click(m.findViewById(R.id.list));
        assertEquals(Arrays.asList(title("gulas")), texts(root, R.id.scrollable_view_name));
        wheel.selectValue("Dinner");
        TestSupport.idle(1);
        // Dinner never received a recipe, so switching to it empties the rows.
        assertTrue(texts(root, R.id.scrollable_view_name).isEmpty());

        // A new start of the main screen reads the lists back from the user document.
        m = TestSupport.startMainScreen();
        click(m.findViewById(R.id.list));
        // root and wheel are fetched again from the new screen, because the old references belong
        // to the earlier one.
        root = m.getTabsPage().getView();
        click(root.findViewById(R.id.saved_navigation_lists));
        wheel = root.findViewById(R.id.tabs_recipes_filter_spinner);
        wheel.selectValue("Lunch");
        TestSupport.idle(1);
        assertEquals(Arrays.asList(title("gulas")), texts(root, R.id.scrollable_view_name));

        // The row's close button takes the recipe out of the shown list.
        click(findById(root.findViewById(R.id.tab_saved_recipes), R.id.close));
        assertEquals(new ArrayList<>(), userDoc(uid).get(uid + "_receptylist_Lunch"));
        assertTrue(texts(root, R.id.scrollable_view_name).isEmpty());

        // Removing a list from the manage dialog deletes its field after the confirmation.
        click(root.findViewById(R.id.tabs_add_recipe_btn));
        ArrayList<View> dinner = new ArrayList<>();
        top(m).findViewsWithText(dinner, "Dinner", View.FIND_VIEWS_WITH_TEXT);
        // The Dinner row of the manage dialog is the parent of the view whose text matched; its
        // child at index 2 is the button that removes the list, and the submit that follows
        // confirms it.
        click(((ViewGroup) dinner.get(0).getParent()).getChildAt(2));
        click(top(m).findViewById(R.id.alert_window_submit));
        // After the confirmation the Dinner field is gone entirely, not just emptied, while the
        // Lunch field stays.
        assertFalse(userDoc(uid).containsKey(uid + "_receptylist_Dinner"));
        assertTrue(userDoc(uid).containsKey(uid + "_receptylist_Lunch"));
    }

    @Test
    public void savingWhenNoListIsLeftAsksForANewList() {
        // The page is opened only to set m; the saving happens on the detail page.
        openSaved();
        // No list yet: the dialog shows its note, and its submit creates a list holding the recipe.
        m.openRecipe("gulas", 0);
        TestSupport.idle(3);
        click(m.getDetailPage().getView().findViewById(R.id.detail_save_recipe));
        assertEquals(View.VISIBLE, top(m).findViewById(R.id.modal_save_recipe_empty_list).getVisibility());
        click(top(m).findViewById(R.id.option_list));
        // As in createList, the first submit leads to the name field and the second creates the
        // list.
        click(top(m).findViewById(R.id.alert_window_submit));
        ((EditText) top(m).findViewById(R.id.alert_window_edit)).setText("Soups");
        click(top(m).findViewById(R.id.alert_window_submit));
        assertEquals(Arrays.asList("gulas"), userDoc(uid).get(uid + "_receptylist_Soups"));
    }

    /**
     * Closes overlays one at a time until closeTopOverlay reports that none was left, idling
     * between closes.
     */
    private void closeOverlays() {
        while (m.closeTopOverlay()) TestSupport.idle(0);
    }

    /**
     * Returns the first view with that id in depth-first child order, the root itself included, or
     * null when none is found.
     */
    static View findById(View root, int id) {
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findById(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }
}

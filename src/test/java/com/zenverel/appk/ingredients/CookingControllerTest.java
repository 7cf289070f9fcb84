/*
 * Checks how a recipe is cooked step by step on the detail page, on its CookingController. Tests
 * start cooking, tick step checkboxes, and follow the confirm overlays and toasts to the user's
 * stored cooked list, the recipes in progress and the timers. The static helpers box, top and text
 * are shared with the other recipe page tests. The recipes are shared between tests, so each user
 * is deleted after the test to take their cooked marks with them.
 */
package com.zenverel.appk.ingredients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.common.TimerEntry;
import com.zenverel.appk.common.TimerServiceProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CookingControllerTest {

    private LayoutManager manager;

    /**
     * Waits for the page to load, then returns the controller behind the opened recipe.
     */
    private CookingController open(String recipeId, int step) {
        manager.openRecipe(recipeId, step);
        TestSupport.idle(3);
        return manager.getDetailPage().getRecipe();
    }

    /** The checkbox of a step (also used by the other tests of the recipe page). */
    public static CheckBox box(CookingController recipe, int index) {
        // The checkbox is the first child of a step's container, so index must point at a real
        // step; a header's container is empty.
        return (CheckBox) recipe.getStepItems().get(index).getContainer().getChildAt(0);
    }

    /** A view of the overlay shown on top. */
    public static View top(LayoutManager manager, int id) {
        ViewGroup root = manager.findViewById(R.id.layout_manager_parent);
        // The last child of the layout manager's parent is the topmost overlay, searched for the
        // id.
        return root.getChildAt(root.getChildCount() - 1).findViewById(id);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View top(int id) {
        return top(manager, id);
    }

    /** The recipes are shared with the tests that follow: the user's cooked marks go with the user. */
    @After
    public void deleteUser() {
        // Deletes whoever is signed in at the end, so it also covers tests that did not keep the
        // uid.
        TestSupport.deleteUser(FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void cookingStepByStepEndsWithTheRecipeMarkedCooked() {
        String uid = TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        CookingController recipe = open("gulas", 0);
        View start = manager.findViewById(R.id.act_cooking_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(View.GONE, start.getVisibility());
        // After start, only the first step can be ticked, and each tick enables the next.
        assertTrue(box(recipe, 0).isEnabled());
        assertFalse(box(recipe, 1).isEnabled());

        for (int i = 0; i < 4; i++) box(recipe, i).performClick();
        assertTrue(box(recipe, 3).isChecked());
        // The progress map records the step reached, 4 after the four steps of gulas.
        assertEquals(Integer.valueOf(4), manager.getRecipesInProgress().get("gulas"));

        // the confirm marks it cooked: the user's list, and through the server the recipe (1 before)
        assertEquals(manager.getString(R.string.cooked_no_counter), text(top(R.id.alert_window_header)));
        top(R.id.alert_window_submit).performClick();
        TestSupport.idle(1);
        assertTrue(((List<?>) TestSupport.read("users", uid).get("cooked")).contains("gulas"));
        // The stored count was 1, so after the server adds this user the label shows 2.
        assertEquals(manager.getString(R.string.cooked, 2), text(manager.findViewById(R.id.detail_cooked_msg)));
    }

    @Test
    public void headersShareTheNextPositionAndSteppingBackAsksFirst() {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        // [header, simple, frying, cooking, simple]: the header has no box of its own
        CookingController recipe = open("bramboracka", 0);
        // The header row holds no checkbox.
        assertEquals(0, recipe.getStepItems().get(0).getContainer().getChildCount());
        manager.findViewById(R.id.act_cooking_start).performClick();
        box(recipe, 1).performClick();
        box(recipe, 2).performClick();
        // Ticking boxes 1 and 2 sets the current step to 2, so the box index and the step number
        // coincide past the header.
        assertEquals(2, recipe.getCurrentStep());

        // unticking an earlier step asks; cancel restores the ticks, confirm goes back
        box(recipe, 1).performClick();
        top(R.id.alert_window_cancel).performClick();
        assertTrue(box(recipe, 1).isChecked() && box(recipe, 2).isChecked());
        box(recipe, 2).performClick();
        top(R.id.alert_window_submit).performClick();
        assertEquals(1, recipe.getCurrentStep());
        // Going back to step 1 unticks box 2 and disables box 3 again.
        assertTrue(box(recipe, 1).isChecked() && !box(recipe, 2).isChecked() && !box(recipe, 3).isEnabled());

        // ticking the last real step finishes once
        ViewGroup root = manager.findViewById(R.id.layout_manager_parent);
        // Overlay count before the final ticks, to show that finishing adds exactly one dialog.
        int overlays = root.getChildCount();
        for (int i = 2; i <= 4; i++) box(recipe, i).performClick();
        assertTrue(recipe.isFinished());
        assertEquals(overlays + 1, root.getChildCount());
    }

    @Test
    public void anAlreadyCookedRecipeFinishesWithAToastAndItsTimersAreDropped() {
        String uid = TestSupport.signInNewUser();
        // The user has already cooked palacinky before the screen starts, so finishing takes the
        // other path.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("cooked", FieldValue.arrayUnion("palacinky"));
        TestSupport.idle(1);
        manager = TestSupport.startMainScreen();
        // The timer is added before the recipe opens so the finish can be seen dropping it.
        TimerServiceProvider.addTimer("palacinky", 1, manager);
        CookingController recipe = open("palacinky", 2);
        // opened at a step: the earlier ones are done, no start button
        assertEquals(View.GONE, manager.findViewById(R.id.act_cooking_start).getVisibility());
        // Opened at step 2, so step 1 is already ticked and step 2 is next.
        assertTrue(box(recipe, 1).isChecked() && box(recipe, 2).isEnabled());
        ViewGroup root = manager.findViewById(R.id.layout_manager_parent);
        int overlays = root.getChildCount();
        box(recipe, 2).performClick();
        assertEquals(manager.getString(R.string.cooking_finished_raw), ShadowToast.getTextOfLatestToast());
        // No confirm overlay is added, and the cooked list still holds the recipe once.
        assertEquals(overlays, root.getChildCount());
        assertEquals("[palacinky]", String.valueOf(TestSupport.read("users", uid).get("cooked")));
        // No remaining timer carries the finished recipe's id.
        for (TimerEntry entry : TimerServiceProvider.getTimers(manager)) assertFalse("palacinky".equals(entry.getId()));
    }

    @Test
    public void recipesInProgressArePickedUpAtTheirStep() {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        CookingController goulash = open("gulas", 0);
        manager.findViewById(R.id.act_cooking_start).performClick();
        box(goulash, 0).performClick();
        open("palacinky", 0);
        manager.findViewById(R.id.act_cooking_start).performClick();
        // Two recipes are left in progress, gulas at step 0 done, and the book button leaves the
        // detail page.
        manager.findViewById(R.id.book).performClick();

        // The first pan tap returns to the open detail page; the second lists the recipes in
        // progress.
        manager.findViewById(R.id.pan).performClick();
        assertTrue(manager.getDetailPage().isVisible());
        manager.findViewById(R.id.pan).performClick();
        TestSupport.idle(1);
        ViewGroup rows = (ViewGroup) top(R.id.recipe_picker_body);
        assertEquals(2, rows.getChildCount());
        // The rows show the titles, with the goulash row first.
        assertEquals("Beef goulash Pancakes", text(rows.getChildAt(0)) + " " + text(rows.getChildAt(1)));
        rows.getChildAt(0).performClick();
        TestSupport.idle(3);
        CookingController reopened = manager.getDetailPage().getRecipe();
        assertEquals("gulas", reopened.getTitle());
        assertTrue(manager.isRecipeOpen() && manager.getDetailPage().isVisible());
        // The picked recipe reopens at its saved step: box 0 ticked and box 1 next.
        assertTrue(box(reopened, 0).isChecked() && box(reopened, 1).isEnabled());
    }
}

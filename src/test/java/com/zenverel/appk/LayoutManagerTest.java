/*
 * Robolectric tests of LayoutManager, the main screen. They check how it is reached from
 * LoadingPage, which fragment and header each bottom-bar button shows, and whether header and
 * timer texts contrast enough with their bars in two themes. They also check how a recipe timer
 * started on the screen runs in TimerService and shows its ticks. TestSupport signs a fresh
 * account in and starts the screen; each test then clicks views and idles the main looper before
 * asserting.
 */
package com.zenverel.appk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.pages.CartFragment;
import com.zenverel.appk.pages.CookbooksFragment;
import com.zenverel.appk.pages.LoadingPage;
import com.zenverel.appk.pages.SavedFragment;
import com.zenverel.appk.pages.SearchFragment;
import com.zenverel.appk.services.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {

    private LayoutManager manager;

    /**
     * Passes only when every fragment held by the fragment manager is visible exactly when it is
     * an instance of page, and when, of the four header views, only header is VISIBLE and the
     * others are GONE.
     */
    private void assertShown(Class<?> page, int header) {
        for (Fragment f : manager.getSupportFragmentManager().getFragments())
            assertEquals(f.getClass().getSimpleName(), page.isInstance(f), f.isVisible());
        for (int h : new int[] {R.id.layout_manager_top_bar, R.id.main_tabs_header, R.id.main_search_header, R.id.main_cart_header})
            assertEquals(h == header ? View.VISIBLE : View.GONE, manager.findViewById(h).getVisibility());
    }

    private String text(int id) {
        return ((TextView) manager.findViewById(id)).getText().toString();
    }

    @Test
    public void startsFromLoadingPageOnTheCookbooksPage() throws Exception {
        // The licence is accepted and an account is signed in before LoadingPage starts, so the
        // activity it starts next is expected to be LayoutManager with a user.
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        LoadingPage loading = Robolectric.buildActivity(LoadingPage.class).setup().get();
        TestSupport.idle(3);
        manager = (LayoutManager) TestSupport.followStartedActivity(loading);
        assertTrue(manager.hasUser());
        assertShown(CookbooksFragment.class, R.id.layout_manager_top_bar);
    }

    /** The text against its bar's colour, made opaque: a contrast of at least 3. */
    private void assertReadable(View text, int bar) {
        // ColorUtils.calculateContrast rejects a translucent background, so the bar colour's alpha
        // is forced to 0xFF; for example, a bar of 0x80112233 is compared as 0xFF112233.
        int background = ((ColorDrawable) manager.findViewById(bar).getBackground()).getColor() | 0xFF000000;
        assertTrue(ColorUtils.calculateContrast(((TextView) text).getCurrentTextColor(), background) >= 3);
    }

    @Test
    public void headerAndTimerTextsReadOnTheBarsOfALightAndADarkTheme() {
        TestSupport.signInNewUser();
        for (int theme : new int[] {0, 3}) {
            // Each pass writes the theme preference and only then starts a new main screen, so the
            // texts are checked as that screen draws them.
            RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0).edit().putInt("theme", theme).apply();
            manager = TestSupport.startMainScreen();
            for (View header : new View[] {manager.findViewById(R.id.menu_btn), manager.findViewById(R.id.search_header_text),
                    ((ViewGroup) manager.findViewById(R.id.main_tabs_header)).getChildAt(0),
                    ((ViewGroup) manager.findViewById(R.id.main_cart_header)).getChildAt(0)})
                assertReadable(header, R.id.main_top_bar);
            for (int id : new int[] {R.id.timer_layout_header, R.id.timer_layout_desc, R.id.timer, R.id.timer_overall})
                assertReadable(manager.findViewById(id), R.id.timer_added_layout);
        }
    }

    @Test
    public void bottomBarShowsEachPageWithItsHeader() {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        manager.findViewById(R.id.list).performClick();
        assertShown(SavedFragment.class, R.id.main_tabs_header);
        manager.findViewById(R.id.cart).performClick();
        assertShown(CartFragment.class, R.id.main_cart_header);
        manager.findViewById(R.id.book).performClick();
        assertShown(CookbooksFragment.class, R.id.layout_manager_top_bar);
        // with no recipe open the pan offers the recipes in progress
        manager.findViewById(R.id.pan).performClick();
        assertTrue(manager.findViewById(R.id.recipe_picker_body) != null);
        // Back closes the picker before the search tab is tapped.
        manager.onBackPressed();
        manager.findViewById(R.id.search).performClick();
        assertShown(SearchFragment.class, R.id.main_search_header);

        // a recipe opened from a page goes back to that page
        manager.openRecipe("gulas", 0);
        // Opening a recipe loads its data, so the looper runs for three seconds before the detail
        // page is checked.
        TestSupport.idle(3);
        assertTrue(manager.isRecipeOpen() && manager.getDetailPage().isVisible());
        manager.onBackPressed();
        assertShown(SearchFragment.class, R.id.main_search_header);
        assertFalse(manager.isRecipeOpen());
    }

    @Test
    public void recipeTimerRunsInTheServiceAndTicksReachTheTimerWidget() {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        // A 30-second step is started; the screen records timer:is_running in the timer
        // preferences and asks for TimerService.
        manager.startRecipeTimer(new RecipeItem("gulas", "Beef goulash", "ceska", ""), 1, new CookTime(0, 0, 30), 2, "stewing");
        assertTrue(manager.getSharedPreferences("timer", 0).getBoolean("timer:is_running", false));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimerService.class.getName(), start.getComponent().getClassName());

        // Robolectric only records started services, so the service is built from the recorded
        // intent and its start command is run by hand with flags 0 and start id 1.
        Robolectric.buildService(TimerService.class, start).create().startCommand(0, 1);
        TestSupport.idle(3);
        assertEquals(View.VISIBLE, manager.findViewById(R.id.outer_layout).getVisibility());
        assertEquals("Beef goulash", text(R.id.timer_layout_header));
        // The step label "stewing" is expected to be capitalised as "Stewing".
        assertEquals("Stewing", text(R.id.timer_layout_desc));
        assertEquals("00:00:30", text(R.id.timer_overall));
        // each tick redraws the time counted so far, and the bar with it
        TestSupport.idle(2);
        assertEquals("00:00:06", text(R.id.timer));
        // Six of the thirty seconds counted gives a bar at 6 / 30 = 20 percent.
        assertEquals(20, ((ProgressBar) manager.findViewById(R.id.timer_bar)).getProgress());
    }
}

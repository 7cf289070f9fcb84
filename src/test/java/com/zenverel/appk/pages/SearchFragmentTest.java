/*
 * Checks the search page opened from the main screen: a name search driven by a query and two
 * filter wheels, and an ingredient search that a new plain user finds locked. openSearchPage signs
 * in a fresh user and sets the fields m and root that the helpers and assertions use, so it must
 * run first in every test. pick changes a wheel and idles so the results are rebuilt before texts
 * reads them.
 */
package com.zenverel.appk.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.RecipeRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.zenverel.appk.pages.CookbooksFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private LayoutManager m;
    private View root;

    /**
     * Accepts the licence and signs in a new user before the main screen starts; root is the page
     * navigator's view, which holds both search modes.
     */
    private void openSearchPage() {
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        m = TestSupport.startMainScreen();
        m.findViewById(R.id.search).performClick();
        TestSupport.idle(1);
        root = m.getPageNavigator().getView();
    }

    private void pick(int wheel, String value) {
        ((Selector) root.findViewById(wheel)).selectValue(value);
        TestSupport.idle(2);
    }

    @Test
    public void searchByNameWithCookbookAndCategoryWheels() {
        openSearchPage();
        root.findViewById(R.id.search_by_name).performClick();
        TestSupport.idle(1);
        View results = root.findViewById(R.id.search_recipes_results_layout);
        SearchView query = m.findViewById(R.id.main_search_header_query);

        // a wheel change with no query only asks for one
        pick(R.id.search_country_spinner, "ceska");
        assertEquals(m.getString(R.string.no_query), ShadowToast.getTextOfLatestToast());
        assertFalse(texts(results).contains("Potato soup"));

        // Setting the wheel back to all clears the cookbook filter before the query is typed.
        pick(R.id.search_country_spinner, "all");
        // SOUP in capitals still finds Potato soup, so matching ignores case; Beef goulash lacks
        // the text and is left out.
        query.setQuery("SOUP", true);
        TestSupport.idle(2);
        List<String> t = texts(results);
        assertTrue(t.toString(), t.contains("Potato soup") && !t.contains("Beef goulash"));
        query.setQuery("tutorial", true);
        TestSupport.idle(2);
        // The tutorial entry is found through its name in the current language, the tutorial
        // string.
        assertTrue(texts(results).contains(m.getString(R.string.tutorial)));

        // A single letter matches all three recipes, which the wheels then narrow: ceska keeps the
        // goulash and the soup, and hlavni_jidla keeps only the goulash.
        query.setQuery("o", true);
        TestSupport.idle(2);
        assertTrue(texts(results).containsAll(java.util.Arrays.asList("Beef goulash", "Mushroom risotto", "Potato soup")));
        pick(R.id.search_country_spinner, "ceska");
        t = texts(results);
        assertTrue(t.toString(), t.contains("Beef goulash") && t.contains("Potato soup") && !t.contains("Mushroom risotto"));
        pick(R.id.search_obor_spinner, "hlavni_jidla");
        t = texts(results);
        assertTrue(t.toString(), t.contains("Beef goulash") && !t.contains("Potato soup"));

        // a cookbook recipe without a name in this language is left out of a search with no query
        RecipeItem nameless = new RecipeItem("beze_jmena", null, "ceska", "polevky");
        RecipeRepository.getInstance().getRecipes().add(nameless);
        // Calls the repository's searchRecipes directly with null in place of the query, so the
        // page's no_query check is not in the way.
        assertFalse(RecipeRepository.getInstance().searchRecipes(null, "ceska", null).contains(nameless));
    }

    @Test
    public void ingredientSearchIsLockedForNonChef() {
        openSearchPage();
        ImageView image = root.findViewById(R.id.search_by_resource_image);
        // The lock shows before anything is clicked, and no payments view exists yet.
        assertEquals(R.mipmap.lock, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(m.findViewById(R.id.payments_close));

        // Clicking the locked entry opens the view holding payments_close instead of switching
        // mode, so the page stays on its navigation and the ingredient bar stays hidden.
        root.findViewById(R.id.search_by_resource).performClick();
        TestSupport.idle(1);
        assertNotNull(m.findViewById(R.id.payments_close));
        assertEquals(SearchFragment.SearchMode.NAVIGATION, m.getPageNavigator().getMode());
        assertEquals(View.GONE, root.findViewById(R.id.search_by_resources_bar).getVisibility());
    }
}

/*
 * Checks the recipe detail page that openRecipe fills, using recipes written to the store and one
 * cover image uploaded to storage. The open helper starts the main screen once per test and keeps
 * its detail page view in page, so later opens reuse the same screen and view. Assertions read
 * that page through text, amountOf and CookbooksFragmentTest.texts: header fields, ingredient
 * amounts scaled to the portion count, ordering, steps, the limited nutrition view and what a tap
 * on the cover does. Failure paths are covered as well: an ingredient missing from the catalogue,
 * a stored image file that is absent and a recipe id with no document.
 */
package com.zenverel.appk.pages;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.zenverel.appk.pages.CookbooksFragmentTest.find;
import static com.zenverel.appk.pages.CookbooksFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The recipe page as LayoutManager.openRecipe shows it (cooking steps, likes, comments and timers are tested elsewhere). */
@RunWith(RobolectricTestRunner.class)
public class CookingFragmentTest {

    private LayoutManager m;
    private View page;

    private void open(String recipeId) {
        // m is null only on the first call in a test, so setup runs once and page stays the same
        // view for every later recipe.
        if (m == null) {
            TestSupport.acceptEula();
            TestSupport.signInNewUser();
            m = TestSupport.startMainScreen();
            page = m.getDetailPage().getView();
        }
        m.openRecipe(recipeId, 0);
        TestSupport.idle(3);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString().trim();
    }

    /** The amount shown after an ingredient's name on the ingredients tab. */
    private String amountOf(String name) {
        List<String> t = texts(page.findViewById(R.id.suroviny_page));
        // Relies on the amount being the next visible text after the name; an absent name gives
        // indexOf -1, so index 0, the first text.
        return t.get(t.indexOf(name) + 1);
    }

    @Test
    public void recipePageShowsDetailsAndIngredientsForThePortions() {
        open("bramboracka");
        assertTrue(m.getDetailPage().isVisible());
        assertEquals("Potato soup", text(R.id.detail_header));
        // The stored 45 minutes appear without the leading space because text trims.
        assertEquals("45 min", text(R.id.detail_time));
        assertEquals(m.getString(R.string.x_difficulty, 2), text(R.id.detail_diff));
        assertEquals(m.getString(R.string.x_per_portion, "300"), text(R.id.detail_grammary));
        // The loading overlay is gone once the recipe is shown.
        assertEquals(View.GONE, m.findViewById(R.id.layout_manager_loading).getVisibility());

        // grouped by type, amounts for the default 4 portions, the custom ingredient under its own type
        List<String> t = texts(page.findViewById(R.id.suroviny_page));
        // Type headers come before their ingredients: Vegetables before Potatoes, Spices after
        // them.
        assertTrue(t.toString(), t.indexOf("Vegetables") < t.indexOf("Potatoes") && t.indexOf("Spices") > t.indexOf("Potatoes"));
        // Four portions by default: 1600 for potatoes is 400 each, and the recipe's own Majoránka
        // with amount 2 gives 8.
        assertEquals("1600", amountOf("Potatoes"));
        assertEquals("8", amountOf("Majoránka"));

        ((EditText) page.findViewById(R.id.set_porce)).setText("2");
        TestSupport.idle(1);
        // The new count applies only when the count button is pressed: 2 portions give 2 × 400 =
        // 800.
        page.findViewById(R.id.count).performClick();
        TestSupport.idle(1);
        assertEquals("800", amountOf("Potatoes"));
        // text that is no number gives the default 4 portions
        ((EditText) page.findViewById(R.id.set_porce)).setText("-");
        TestSupport.idle(1);
        page.findViewById(R.id.count).performClick();
        TestSupport.idle(1);
        assertEquals("1600", amountOf("Potatoes"));
        ((EditText) page.findViewById(R.id.set_porce)).setText("2");
        TestSupport.idle(1);
        page.findViewById(R.id.count).performClick();
        TestSupport.idle(1);

        ((Spinner) page.findViewById(R.id.order_res_by)).setSelection(1);
        TestSupport.idle(1);
        assertEquals(Arrays.asList("Carrot", "200", "g", "Majoránka", "4", "g", "Mushrooms", "100", "g", "Onion", "200", "g", "Potatoes", "800", "g"),
                texts(page.findViewById(R.id.suroviny_page)));

        // The steps tab begins with the first step's title and text; five texts in all.
        List<String> steps = texts(page.findViewById(R.id.postup_page));
        assertEquals(Arrays.asList("Preparation", "Peel the potatoes and the carrot and dice them."), steps.subList(0, 2));
        assertEquals(5, steps.size());
        assertEquals(View.VISIBLE, page.findViewById(R.id.act_cooking_start).getVisibility());

        // an ingredient missing from the catalogue still lets the ingredients tab fill
        Map<String, Object> r = recipe("");
        Map<String, Object> ingredients = new HashMap<>();
        ingredients.put("brambory", 500);
        // This id has no catalogue entry; it shows as the not-loaded text while Potatoes still
        // appears.
        ingredients.put("t9b_no_such_ingredient", 10);
        r.put("surovinyMap", ingredients);
        FirebaseFirestore.getInstance().collection("recepty").document("t9b_unknown").set(r);
        TestSupport.idle(1);
        open("t9b_unknown");
        t = texts(page.findViewById(R.id.suroviny_page));
        assertTrue(t.toString(), t.contains("Potatoes") && t.contains(m.getString(R.string.not_loaded)));
    }

    @Test
    public void nonChefGetsLimitedNutritionAnAdAndThePhotoOffer() {
        open("bramboracka");
        // A non-chef user sees the ad view.
        assertEquals(View.VISIBLE, page.findViewById(R.id.act_cooking_ad).getVisibility());
        // Opening the nutrition tab lists only energy, protein and carbohydrates; 400 kcal over
        // 300 g is 400 / 300 × 100 = 133.33 per 100 g, shown with two decimals.
        page.findViewById(R.id.nutritionsLabel).performClick();
        TestSupport.idle(1);
        ViewGroup nutrition = page.findViewById(R.id.nutritions_page);
        // per 100 g of the dish (400 kcal of ingredients, 300 g): only energy, protein and carbs
        assertEquals(Arrays.asList("Main nutrients", "Energy", "133.33", "kcal", "Protein", "3.85", "g", "Carbohydrates", "29.52", "g", ""),
                texts(nutrition).subList(0, 11));
        // One more text follows the eleven checked above.
        assertEquals(12, texts(nutrition).size());

        // the info lists the ingredients whose data is not finalized (boolean true and "true" both count as final)
        page.findViewById(R.id.cooking_nutritions_info_btn).performClick();
        TestSupport.idle(1);
        assertEquals(Arrays.asList("Carrot"), texts(page.findViewById(R.id.cooking_nutritions_info_list)));

        // the last row leads to the about dialog
        ((ViewGroup) nutrition.getChildAt(nutrition.getChildCount() - 1)).getChildAt(0).performClick();
        TestSupport.idle(1);
        // The about dialog is recognised by its payments_close view.
        assertNotNull(m.findViewById(R.id.payments_close));

        // no cover image: a tap offers the photo upload
        page.findViewById(R.id.detail_image_bg).performClick();
        TestSupport.idle(1);
        // The offer is searched for from the layout manager's parent view, above the detail page.
        assertNotNull(find(m.findViewById(R.id.layout_manager_parent), m.getString(R.string.bounty_up)));
    }

    /**
     * A minimal recipe in the ceska cookbook with one simple English step; image names the storage
     * file, and an empty name means no cover.
     */
    private static Map<String, Object> recipe(String image) {
        Map<String, Object> r = new HashMap<>();
        r.put("name_english", "Photo dish");
        r.put("country", "ceska");
        r.put("obor", "polevky");
        r.put("image", image);
        Map<String, Object> step = new HashMap<>();
        step.put("step", "Serve.");
        step.put("type", "simple");
        r.put("postup_en", new java.util.ArrayList<>(Arrays.asList(step)));
        return r;
    }

    @Test
    public void coverImageOpensThePhotoAndFailuresFallBack() throws Exception {
        File file = File.createTempFile("cover", ".png");
        // The content does not matter: the test only checks that the photo view opens, not what it
        // shows.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Uploaded under recipes/ with the name used as t9a_photo's image field; t9a_gone names a
        // file that is never uploaded.
        FirebaseStorage.getInstance().getReference("recipes/t9a_cover").putFile(Uri.fromFile(file));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("recepty").document("t9a_photo").set(recipe("t9a_cover"));
        db.collection("recepty").document("t9a_gone").set(recipe("t9a_no_such_file"));
        TestSupport.idle(1);

        open("t9a_photo");
        assertEquals("Photo dish", text(R.id.detail_header));
        // With a cover present, detail_surnut_parent is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.detail_surnut_parent).getVisibility());
        page.findViewById(R.id.detail_image_bg).performClick();
        TestSupport.idle(1);
        // A tap on an existing cover opens the photo view, and Back closes it again.
        assertNotNull(m.findViewById(R.id.main_photo_view));
        m.onBackPressed();
        TestSupport.idle(1);

        // the stored file is missing: the upload offer instead
        open("t9a_gone");
        page.findViewById(R.id.detail_image_bg).performClick();
        TestSupport.idle(1);
        assertNotNull(find(m.findViewById(R.id.layout_manager_parent), m.getString(R.string.bounty_up)));
        // a change to the recipe shown before leaves this one's counts alone
        db.collection("recepty").document("t9a_photo").update("liked", Arrays.asList("a", "b"));
        TestSupport.idle(1);
        assertEquals(m.getString(R.string.Like, 0), text(R.id.detail_like_msg));

        // no such recipe: loading stops and the not-connected dialog shows
        open("t9a_missing");
        assertEquals(View.GONE, m.findViewById(R.id.layout_manager_loading).getVisibility());
        assertNotNull(find(m.findViewById(R.id.layout_manager_parent), m.getString(R.string.not_connected)));
    }
}

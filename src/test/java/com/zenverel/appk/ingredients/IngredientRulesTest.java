/*
 * Checks how the model classes turn stored documents into the values the screens use, with a
 * signed-in user who has Czech chosen. Recipes and ingredients are built straight from documents
 * read with TestSupport.read, so each assertion pins one parsing rule: localized fields, fallbacks
 * for missing or malformed values, and decimal commas in nutrient values. CookTime is tested on
 * its own, through parsing, minute counts and ticking. The planner test writes the user's document
 * before the main screen starts, then reads the entries the repository published.
 */
package com.zenverel.appk.ingredients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.common.BaseItem;
import com.zenverel.appk.components.PageableView;
import com.zenverel.appk.services.RecipeRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/** Recipes, ingredients, cook times and planner dates as the app builds them from the store. */
@RunWith(RobolectricTestRunner.class)
public class IngredientRulesTest {

    /** Signs in with Czech chosen in the settings and opens the main screen. */
    private LayoutManager startInCzech() {
        TestSupport.acceptEula();
        // The language is stored before sign-in and before startMainScreen, so the main screen
        // starts with Czech already chosen.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0).edit()
                .putString("language", "cs").apply();
        TestSupport.signInNewUser();
        return TestSupport.startMainScreen();
    }

    /**
     * Scans the ingredient's nutrient list for the first value with this key; an absent key fails
     * the test with the key as its message instead of returning a default.
     */
    private static float nutrient(Ingredient ingredient, String key) {
        for (NutrientValue value : ingredient.getNutrients().getNutrients())
            if (value.getKey().equals(key)) return value.getAmount();
        throw new AssertionError(key);
    }

    @Test
    public void recipeFromTheStoreTakesTheLanguagesFields() {
        LayoutManager manager = startInCzech();

        // Built from the stored document directly, without a screen; the title and category come
        // back in their Czech form.
        Recipe soup = new Recipe(TestSupport.read("recepty", "bramboracka"));
        assertEquals("Bramboračka", soup.getLocalizedTitle());
        assertEquals("ceska", soup.getCookbook().getName());
        assertEquals("Polévky", soup.getCategory().getName());
        assertEquals(2, soup.getDifficulty());
        assertEquals(300f, soup.getGrammage(), 0f);
        // A minutes-only time is formatted with a leading space, while gulas gives hours and
        // minutes with no leading space.
        assertEquals(" 45 min", soup.getTime().formatText(manager));
        assertEquals(5, soup.getSteps().size());
        assertEquals("Příprava", soup.getSteps().getFirst());
        // The first ingredient is the recipe's own rather than a catalogue entry: it carries its
        // own label, an amount of 2 and a type id.
        Ingredient custom = soup.getIngredients().getFirst();
        assertEquals("Majoránka", custom.getLabel());
        assertEquals(2f, custom.getAmount(), 0f);
        assertEquals("koreni", custom.getType().getId());
        assertNull(soup.getImageUrl());
        assertEquals("2 h 30 min", new Recipe(TestSupport.read("recepty", "gulas")).getTime().formatText(manager));

        // Missing or bad values fall back: difficulty 1, grammage 250, time 0:00, no image.
        Map<String, Object> odd = new HashMap<>();
        // Every field holds a value of the wrong kind or out of range: a word for difficulty, zero
        // grammage, a non-time string and an empty image name; the category id is not a known one.
        odd.put("country", "ceska");
        odd.put("obor", "nova_kategorie");
        odd.put("difficulty", "hard");
        odd.put("grammage", 0);
        odd.put("time", "soon");
        odd.put("image", "");
        FirebaseFirestore.getInstance().collection("recepty").document("odd").set(odd);
        TestSupport.idle(1);
        Recipe recipe = new Recipe(TestSupport.read("recepty", "odd"));
        assertEquals(1, recipe.getDifficulty());
        assertEquals(250f, recipe.getGrammage(), 0f);
        assertEquals(0, recipe.getTime().toSeconds());
        assertEquals("", recipe.getTime().formatText(manager));
        assertNull(recipe.getImageUrl());
        // An unknown category id is kept and shown as the name itself.
        assertEquals("nova_kategorie", recipe.getCategory().getName());
        // The document has no steps field, so the step list comes back empty, not null.
        assertTrue(recipe.getSteps().isEmpty());
        // A comment stored without a date shows no date.
        assertEquals("", new Comment(new HashMap<>()).formatDate(manager));
    }

    @Test
    public void ingredientFromTheStoreAndItsRowInATable() {
        LayoutManager manager = startInCzech();

        // Nutrient values may carry a decimal comma; the amount may not.
        Ingredient onion = new Ingredient(TestSupport.read("suroviny", "cibule"), 80);
        assertEquals("cibule", onion.getName());
        assertEquals("Cibule", onion.getLabel());
        assertEquals("zelenina", onion.getType().getId());
        // An integer amount is taken as is: 80 becomes 80f.
        assertEquals(80f, onion.getAmount(), 0f);
        // Protein is compared with a tolerance because 1.1 has no exact float value.
        assertEquals(1.1f, nutrient(onion, "protein"), 0.001f);
        assertEquals(40f, nutrient(onion, "energy_kcal"), 0f);
        assertEquals(0f, nutrient(onion, "fat"), 0f);
        // A text amount, even one with a decimal comma, gives 0, and so does a null amount.
        assertEquals(0f, new Ingredient(TestSupport.read("suroviny", "cibule"), "1,5").getAmount(), 0f);
        assertEquals(0f, new Ingredient(TestSupport.read("suroviny", "cibule"), null).getAmount(), 0f);

        // A table shows a material by its label, and a "0" row with a label as a section header.
        IngredientType vegetables = RecipeRepository.getInstance().findIngredientType("zelenina");
        PageableView table = new PageableView(manager);
        table.initialize(true, manager);
        // The header row is a Material with id "0", the type's name and an empty unit; the item
        // row carries unit g and amount 80.
        table.showItems(new LinkedList<BaseItem>(Arrays.asList(
                new Material("0", vegetables.getName(), "", vegetables),
                new Material("cibule", onion.getLabel(), "g", vegetables, 80))), "Nákup");
        LinearLayout content = table.findViewById(R.id.content);
        // The header becomes a bare TextView at child 0, while the item row is a LinearLayout
        // whose first cell holds the label.
        assertEquals("Zelenina", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("Cibule", ((TextView) ((LinearLayout) content.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void cookTimeParsesTicksAndCounts() {
        // Only hours and minutes count: 2:30:15 gives 2*3600 + 30*60 = 9000 seconds with the 15
        // seconds dropped, and 9000000 ms.
        CookTime time = new CookTime("2:30:15");
        assertEquals(2 * 3600 + 30 * 60, time.toSeconds());
        assertEquals(9000000L, time.toMillis());
        // A single part, a non-number part, an empty string and null all give 0 seconds rather
        // than an exception.
        for (String bad : new String[] {"2", "x:5", "", null})
            assertEquals(0, new CookTime(bad).toSeconds());
        // The int constructor takes minutes: 135 = 2*60 + 15.
        CookTime minutes = new CookTime(135);
        assertEquals(2, minutes.getHours());
        assertEquals(15, minutes.getMinutes());

        // Ticking carries seconds into minutes and minutes into hours.
        CookTime clock = new CookTime(0, 59, 58);
        // 0:59:58 plus one second is 0:59:59, 3599 seconds; the next tick carries over to 1:00:00.
        clock.tick();
        assertEquals(3599, clock.toSeconds());
        clock.tick();
        assertEquals(1, clock.getHours());
        assertEquals(0, clock.getMinutes());
        assertEquals(0, clock.getSeconds());
        // Minutes are already 0 after the carry, so the total is just 3 hours, 10800 seconds, with
        // the bad minute text adding nothing.
        clock.setMinutes("x");
        clock.setHours("3");
        assertEquals(3 * 3600, clock.toSeconds());
    }

    @Test
    public void plannerDatesAreReadFromTheUsersDocument() {
        TestSupport.acceptEula();
        String uid = TestSupport.signInNewUser();
        Map<String, Object> planner = new HashMap<>();
        // Planner keys are three numbers joined by colons, the same three passed to
        // CalendarDay.from below; each date maps to a list of recipe ids.
        planner.put("2024:0:31", Arrays.asList("gulas", "rizoto"));
        FirebaseFirestore.getInstance().collection("users").document(uid)
                .update("daily_planner_data", planner);
        TestSupport.idle(1);
        // The main screen starts only after the planner write has been idled through, so its first
        // load includes it.
        TestSupport.startMainScreen();

        LinkedList<DateEntry> entries = RecipeRepository.getInstance().getPlannerLiveData().getValue();
        // Each recipe id under a date becomes its own DateEntry, so one date with two ids gives
        // two entries.
        assertEquals(2, entries.size());
        for (DateEntry entry : entries) assertEquals(CalendarDay.from(2024, 0, 31), entry.getDay());
        LinkedList<String> names = new LinkedList<>();
        for (DateEntry entry : entries) names.add(entry.getName());
        // Names are sorted before comparing because the order of the entries is not what is being
        // checked.
        Collections.sort(names);
        assertEquals(Arrays.asList("gulas", "rizoto"), names);
    }
}

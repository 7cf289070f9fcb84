/*
 * Loads recipe, cookbook, ingredient-type and per-user data from Firestore, caches it, and serves
 * it to the UI as LiveData and plain lists. The constructor starts three independent loads: home
 * data, ingredient types and cookbooks. The cookbook load continues into loadComingSoon, which
 * continues into loadUserData. That last step registers a listener on the user document; its first
 * snapshot fills the planner, recipe lists, liked and cooked ids and saved ingredients, then asks
 * LayoutManager to build its pages. Methods that change data update the local copy and write the
 * changed field, or the whole field group, back to the user document. One shared instance exists
 * after init; getInstance and getDb depend on init having run.
 */
package com.zenverel.appk.services;

import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.components.CookbookButton;
import com.zenverel.appk.components.ConnectionTimeoutTimer;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.RecipeList;
import com.zenverel.appk.ingredients.CookbookCategory;
import com.zenverel.appk.ingredients.DateEntry;
import com.zenverel.appk.ingredients.Ingredient;
import com.zenverel.appk.ingredients.Cookbook;
import com.zenverel.appk.ingredients.IngredientList;
import com.zenverel.appk.ingredients.IngredientType;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.ingredients.NamedEntry;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.pages.CookbooksFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class RecipeRepository {

    /**
     * Shown balance: the stored "credits" value plus one per liked recipe, set through setCredits.
     */
    private MutableLiveData<Long> credits = new MutableLiveData<>();
    /**
     * Named recipe lists built from user-document fields that carry the "<userId>_receptylist_"
     * prefix; labels are kept without that prefix.
     */
    private MutableLiveData<LinkedList<RecipeList>> recipeLists = new MutableLiveData<>();
    /**
     * Saved shopping ingredients; stays unset until loadUserData puts an empty list in it, so
     * readers below check for null.
     */
    private MutableLiveData<LinkedList<Material>> ingredients = new MutableLiveData<>();
    /**
     * Recipe ids from the user document's "liked" and "cooked" arrays; either may be null if the
     * field is missing.
     */
    private MutableLiveData<ArrayList<String>> likedRecipes = new MutableLiveData<>(), cookedRecipes = new MutableLiveData<>();
    /**
     * One DateEntry per planned recipe and day; savePlanner regroups these by day for storage.
     */
    private MutableLiveData<LinkedList<DateEntry>> plannerEntries = new MutableLiveData<>();
    /**
     * userId is read once at construction and used for every user-document path and field prefix;
     * message stays null until the application_data query returns.
     */
    private String userId, message;
    private FirebaseFirestore db;
    private BaseActivity context;

    /**
     * Holds the "own" cookbook first, then released ones, then coming-soon ones as their queries
     * finish; sorting by order happens in place later.
     */
    private LinkedList<Cookbook> cookbooks = new LinkedList<>();
    /**
     * Rebuilt from scratch by updateCookbookViews; findCookbookView searches only the most recent
     * build.
     */
    private LinkedList<CookbookButton> cookbookViews = new LinkedList<>();
    /**
     * Filled asynchronously by loadTypes; until then findIngredientType returns placeholder types.
     */
    private LinkedList<IngredientType> types = new LinkedList<>();
    /**
     * Home-page lists, each replaced as a whole when its query finishes and empty until then.
     */
    private LinkedList<RecipeItem> newestRecipes = new LinkedList<>(), mostLikedRecipes = new LinkedList<>(), mostCookedRecipes = new LinkedList<>();
    /**
     * Latest expiry seen in the user document; isChef compares it with the current time.
     */
    private Calendar chefExpiry;
    /**
     * True until the first user snapshot has been processed; later snapshots only refresh credits
     * and chef expiry.
     */
    private boolean firstLoad = true;
    /**
     * Flat search index of all known recipes. searchRecipes matches getImage against the cookbook
     * id ("own" for the user's recipes), getNote against the category id, and getSubtitle against
     * the query; findRecipe matches getTitle against the recipe id.
     */
    private ArrayList<RecipeItem> recipes = new ArrayList<>();

    /**
     * Set by init; stays null before that, so static accessors that read it fail until init runs.
     */
    private static RecipeRepository instance;

    /**
     * Stores the activity used for strings, dialogs and toasts, then starts the loads; none of
     * them waits for another, so their callbacks can arrive in any order.
     */
    private RecipeRepository(BaseActivity c) {

        context = c;

        userId = FirebaseAuth.getInstance().getUid();
        db = FirebaseFirestore.getInstance();
        // Firestore accepts settings only before any other use of the instance, so this must run
        // before the loads below issue queries.
        db.setFirestoreSettings(new FirebaseFirestoreSettings.Builder()
                .build());

        // Home data and types load on their own; loadCookbooks starts the chain that ends with
        // loadUserData.
        loadHomeData();
        loadTypes();
        loadCookbooks();

    }

    /**
     * Fills cookbooks and the recipes index from two queries. The "own" cookbook is added at once
     * and receives its categories when the author query returns. Released cookbooks are appended
     * when their query returns, and success there triggers loadComingSoon.
     */
    private void loadCookbooks() {

        // The tutorial recipe has an empty cookbook and category, so searchRecipes lists it only
        // when no cookbook filter is set; the home lists skip this same id.
        recipes.add(new RecipeItem("4E76tmshtjOLV51CJtex", context.getString(R.string.tutorial), "", ""));

        LinkedList<CookbookCategory> ownCategories = new LinkedList<>();
        // Order 0 plus its early insertion keeps "own" ahead of other order-0 cookbooks, because
        // the later sorts are stable.
        Cookbook own = new Cookbook("own", context.getString(R.string.own_recipes), new LinkedList<>(), 0);
        own.setLabel(context.getString(R.string.own_recipes_desc));

        // Only recipes whose author field equals this user's id; if the query fails, the own
        // cookbook keeps its empty category list.
        db.collection("recepty").whereEqualTo("author", userId).get().addOnCompleteListener((task) -> {

            if(task.isSuccessful() && task.getResult() != null) {

                for(DocumentSnapshot recipe : task.getResult()) {

                    // A recipe with no name in the current language is skipped entirely, both from
                    // the index and from the category scan.
                    Object name = recipe.get(AppearanceManager.getInstance(context).getLocalizedNameKey());
                    if(name == null) continue;

                    RecipeItem recipeItem = new RecipeItem(recipe.getId(), name.toString(), "own", recipe.getString("obor"));
                    recipes.add(recipeItem);

                    // Collects distinct "obor" values in first-seen order, using the value as both
                    // category id and name; for recipes with "a", "b", "a" the categories become
                    // a, b.
                    boolean contains = false;

                    for (CookbookCategory category : ownCategories) {
                        if (category.getId().equals(recipe.get("obor")))
                            contains = true;
                    }

                    if (!contains)
                        ownCategories.add(new CookbookCategory(recipe.getString("obor"), recipe.getString("obor")));

                }

                // own is the same object already placed in cookbooks, so setting the items here
                // updates the entry that is already listed.
                own.setItems(ownCategories);

            }

        });

        // Added before the author query completes, so "own" is the first element of cookbooks.
        cookbooks.add(own);

        // Each released cookbook document supplies its categories, its order and its recipes as
        // separate fields.
        db.collection("kucharky").whereEqualTo("released", true).get().addOnCompleteListener((task) -> {

            if(task.isSuccessful() && task.getResult() != null) {

                for(DocumentSnapshot cookbookDoc : task.getResult()) {

                    // Documents without data yield no cookbook and no recipes.
                    if(cookbookDoc.getData() == null) continue;

                    LinkedList<CookbookCategory> cats = new LinkedList<>();

                    // "obory" gives the category ids in order and "obory_<language>" maps each id
                    // to its localized name; both must be present, otherwise the cookbook has no
                    // categories, and an id absent from the map gets a null name.
                    ArrayList<String> categoryIds = (ArrayList<String>) cookbookDoc.get("obory");
                    Map<String, String> categoryNames = (Map) cookbookDoc.get("obory_" + AppearanceManager.getInstance(context).getLanguageName());

                    if(categoryIds != null && categoryNames != null)
                        for(String id : categoryIds)
                            cats.add(new CookbookCategory(id, categoryNames.get(id)));

                    // Cookbooks without an "ord" field sort with order 0.
                    int order = 0;

                    // Every field that is not a category key or "ord" is treated as a recipe whose
                    // key is the recipe id. Fields such as the localized name or booleans are not
                    // maps, so the cast below throws and the catch skips them.
                    for(Map.Entry<String, Object> entry : cookbookDoc.getData().entrySet()) {

                        // Skips the current language's category map; other languages' "obory_"
                        // maps are skipped by the startsWith test below.
                        if(entry.getKey().equals("obory") || entry.getKey().equals("obory_" + AppearanceManager.getInstance(context).getLanguageName())) continue;

                        if(entry.getKey().equals("ord")) {

                            Object ordObject = entry.getValue();
                            if(ordObject == null) {

                                order = 0;
                                continue;

                            }

                            // The value goes through toString, so a stored number 3 becomes "3"
                            // and parses to 3.
                            order = Integer.parseInt(ordObject.toString());

                        }

                        // Every other field holds one recipe of the cookbook
                        else if(!entry.getKey().startsWith("obory")) {

                            try {

                                // Each recipe map holds its localized name under the language key
                                // and its category id under "obor".
                                Map<String, String> recipe = (Map) entry.getValue();
                                recipes.add(new RecipeItem(
                                        entry.getKey(),
                                        recipe.get(AppearanceManager.getInstance(context).getLocalizedNameKey()),
                                        cookbookDoc.getId(),
                                        recipe.get("obor")
                                ));

                            }

                            catch(Exception e) {
                                continue;
                            }

                        }

                    }

                    // The cookbook's id is its document id; findCookbook and the filters compare
                    // against that id.
                    Cookbook group = new Cookbook(cookbookDoc.getId(), cookbookDoc.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()), cats, order);
                    // Descriptions are stored per language under "desc_<language>".
                    group.setLabel(cookbookDoc.getString("desc_" + AppearanceManager.getInstance(context).getLanguageName()));

                    cookbooks.add(group);

                }

                // Runs only when the released query succeeds; loadComingSoon is the only caller of
                // loadUserData, so user data waits for this point.
                loadComingSoon();

            }

        });

    }

    /**
     * Reads through getInstance, so init must already have run.
     */
    public static FirebaseFirestore getDb() {

        return getInstance().db;

    }

    /**
     * Appends one IngredientType per "typy" document, with its localized name and an "order" that
     * defaults to 0; a failed query leaves types empty.
     */
    private void loadTypes() {

        db.collection("typy").get().addOnCompleteListener((task) -> {

            if(task.isSuccessful() && task.getResult() != null) {

                for (DocumentSnapshot type : task.getResult()) {

                    Object order = type.get("order");
                    // A missing "order" becomes the string "0" and parses to 0.
                    types.add(new IngredientType(type.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()), type.getId(), Integer.parseInt(order == null ? "0" : order.toString())));

                }

            }
        });

    }

    /**
     * Returns null until init has been called.
     */
    public static RecipeRepository getInstance() {

        return instance;

    }

    /**
     * Starts four independent queries: the localized home message and three top-four recipe lists,
     * ranked by likes, by cooks and by upload time.
     */
    private void loadHomeData() {

        db.collection("application_data").document("message")
                .get().addOnCompleteListener((task) -> {

            // The message document stores one field per language name; a missing field leaves
            // message null.
            if(task.isSuccessful() && task.getResult() != null)
                message = task.getResult().getString(AppearanceManager.getInstance(context).getLanguageName());

        });

        // The limit applies before the tutorial id is filtered out, so if the tutorial ranks in
        // the top four the list holds three items.
        db.collection("recepty")
                .orderBy("liked_count", Query.Direction.DESCENDING)
                .limit(4L)
                .get()
                .addOnCompleteListener((task) -> {

                    if(task.isSuccessful() && task.getResult() != null) {

                        LinkedList<RecipeItem> temp = new LinkedList<>();

                        for(DocumentSnapshot recipe : task.getResult())
                            if(!recipe.getId().equals("4E76tmshtjOLV51CJtex")) temp.add(new RecipeItem(recipe.getId(), recipe.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()), recipe.getString("country"), recipe.getString("obor")));

                        // The new list replaces the field, so callers that fetched the previous
                        // list keep that older object.
                        mostLikedRecipes = temp;

                    }

                });

        // Same construction as the liked list, ranked by cooked_count.
        db.collection("recepty")
                .orderBy("cooked_count", Query.Direction.DESCENDING)
                .limit(4L)
                .get()
                .addOnCompleteListener((task) -> {

                    if(task.isSuccessful() && task.getResult() != null) {

                        LinkedList<RecipeItem> temp = new LinkedList<>();

                        for(DocumentSnapshot recipe : task.getResult())
                            if(!recipe.getId().equals("4E76tmshtjOLV51CJtex")) temp.add(new RecipeItem(recipe.getId(), recipe.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()), recipe.getString("country"), recipe.getString("obor")));

                        mostCookedRecipes = temp;

                    }

                });

        // Same construction, ranked by upload time, newest first.
        db.collection("recepty")
                .orderBy("uploaded_on", Query.Direction.DESCENDING)
                .limit(4L)
                .get()
                .addOnCompleteListener((task) -> {

                    if(task.isSuccessful() && task.getResult() != null) {

                        LinkedList<RecipeItem> temp = new LinkedList<>();

                        for(DocumentSnapshot recipe : task.getResult())
                            if(!recipe.getId().equals("4E76tmshtjOLV51CJtex")) temp.add(new RecipeItem(recipe.getId(), recipe.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()), recipe.getString("country"), recipe.getString("obor")));

                        newestRecipes = temp;

                    }

                });

    }

    /**
     * Builds the full "<userId>_saved_suroviny" field from the current ingredient list. Callers
     * pass it to update, which replaces the whole stored map, so a null or empty list writes an
     * empty map.
     */
    private Map<String, Object> buildIngredientsMap() {

        Map<String, Object> data = new HashMap<>();
        Map<String, Object> values = new HashMap<>();

        if(ingredients.getValue() != null && !ingredients.getValue().isEmpty()) {

            for(Material ingredient : ingredients.getValue()) {

                Map<String, Object> pair = new HashMap<>();

                // "sum" and "done" are what loadIngredients reads back for both catalog and custom
                // items.
                pair.put("sum", ingredient.getAmount());
                pair.put("done", ingredient.isSelected());

                // Custom ingredients (id "1") are stored with all their details
                if(ingredient.getName().equals("1")) {

                    pair.put("name", ingredient.getLabel());
                    pair.put("jednotka", ingredient.getUnit());
                    // Stored as the type id; loadIngredients turns it back into a type with
                    // findIngredientType.
                    pair.put("type", ingredient.getType().getId());

                }

                // Catalog items are keyed by their id, which loadIngredients uses as the
                // "suroviny" document id; custom items are keyed by label, so two custom items
                // labelled "Salt" leave one entry, the later one.
                values.put(ingredient.getName().equals("1") ? ingredient.getLabel() : ingredient.getName(), pair);

            }

        }

        // The field name carries the user id, matching the key loadUserData reads.
        data.put(userId + "_saved_suroviny", values);

        return data;

    }

    /**
     * Resets the ingredient list and listens to the user document. Every snapshot refreshes chef
     * expiry and credits; only the first fills the other user data and initializes the pages.
     */
    private void loadUserData() {

        // An empty list must exist before loadIngredients runs, because its fetch callbacks and
        // custom entries add to the current value and skip the add when it is null.
        ingredients.setValue(new LinkedList<>());

        db.collection("users").document(userId).addSnapshotListener((snapshot, exception) -> {

            // A null snapshot or a missing document shows the not-connected dialog and returns
            // before the exception check below.
            if(snapshot == null || snapshot.getData() == null) {

                DialogFactory.getInstance(context).createConfirmDialog(context.getString(R.string.not_connected), context.getString(R.string.not_connected_body), null);
                return;

            }

            if (exception != null) {

                Toast.makeText(context, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                return;

            }

            // A null timestamp falls back to the current time.
            if(snapshot.get("chef_expiry") != null) {

                Calendar result = Calendar.getInstance();

                com.google.firebase.Timestamp expiryDate = (com.google.firebase.Timestamp) snapshot.get("chef_expiry");
                result.setTime(expiryDate == null ? new Date() : expiryDate.toDate());

                // The cache is set before setChefExpiry, so there the equal dates compare as not
                // before and the same value is not written back.
                chefExpiry = result;
                setChefExpiry(result);

            }

            try {

                Object creditsObject = snapshot.get("credits");
                // Credits must parse as a long; anything else gives 0. After the first pass the
                // credit per liked recipe added below is kept.
                setCredits((creditsObject == null ? 0 : Long.parseLong(creditsObject.toString())) + (likedRecipes.getValue() == null ? 0 : likedRecipes.getValue().size()));

            }

            catch(Exception e) {

                // Any parse failure shows a balance of 0.
                setCredits(0);

            }

            // The block below runs once per instance; later snapshots do not rebuild lists, the
            // planner or ingredients.
            if(firstLoad) {

                firstLoad = false;
                LinkedList<RecipeList> recipeListPairs = new LinkedList<>();

                try {

                    // A missing field sets null here; isCooked and addCookedRecipe handle a null
                    // list.
                    cookedRecipes.setValue((ArrayList<String>) snapshot.get("cooked"));

                }

                catch(Exception e) {
                    e.printStackTrace();
                }

                try {

                    // Likewise a null value is handled by addLikedRecipe, which starts a new list.
                    likedRecipes.setValue((ArrayList<String>) snapshot.get("liked"));

                }

                catch(Exception e) {
                    e.printStackTrace();
                }

                // One credit is added per liked recipe, e.g. 10 stored credits and 3 likes show
                // 13. Here on the first pass, above on later ones.
                long pts = likedRecipes.getValue() == null ? 0 : likedRecipes.getValue().size();
                setCredits(getCreditsValue() + pts);

                // "daily_planner_data" maps a "year:month:day" key to an array of recipe ids, and
                // each id becomes one DateEntry with that key; a key with two ids gives two
                // entries.
                LinkedList<DateEntry> tempPlanner = new LinkedList<>();

                try {

                    Map<String, Object> planner = (Map) snapshot.get("daily_planner_data");

                    if(planner != null)
                        for(Map.Entry<String, Object> entry : planner.entrySet()) {

                            for(String entryString : (ArrayList<String>) entry.getValue())
                                tempPlanner.add(new DateEntry(entryString, entry.getKey()));

                        }

                }

                catch(Exception e) {
                    e.printStackTrace();
                }

                // Published even if parsing failed partway, keeping the entries read before the
                // failure.
                plannerEntries.setValue(tempPlanner);

                // Scans all top-level fields, because each recipe list is its own field and there
                // is no list of list names.
                for(Map.Entry<String, Object> entry : snapshot.getData().entrySet()) {

                    // Recipe lists are top-level fields named "<userId>_receptylist_<name>". The
                    // prefix is stripped here, so user "u1" with field "u1_receptylist_Dinner"
                    // gets a list named "Dinner". addRecipeList and removeRecipeList must
                    // build the same prefix.
                    if(entry.getKey().startsWith(userId + "_receptylist_")) {

                        ArrayList<String> list = (ArrayList<String>) entry.getValue();
                        String key = entry.getKey();
                        recipeListPairs.add(new RecipeList(key.replace(userId + "_receptylist_", ""), list));

                    }

                }

                // Catalog ingredients are added later, as their fetches return; custom ones are
                // added during this call.
                try {

                    Map<String, Object> materialsData = (Map) snapshot.get(userId + "_saved_suroviny");

                    if(materialsData != null)
                        loadIngredients(materialsData);

                }

                catch(Exception e) {
                    e.printStackTrace();
                }

                // Lists are published before initPages, so pages built there see them; initPages
                // is skipped when LayoutManager has no instance.
                recipeLists.setValue(recipeListPairs);
                if(LayoutManager.getInstance() != null) LayoutManager.getInstance().initPages();

            }

        });

    }

    /**
     * Regroups every planner entry by its formatted day and replaces the whole
     * "daily_planner_data" field; entries (r1, D) and (r2, D) become D: [r1, r2], and repeated ids
     * are kept.
     */
    private void savePlanner() {

        if(plannerEntries.getValue() == null) return;

        Map<String, ArrayList<String>> map = new HashMap<>();

        for(DateEntry entry : plannerEntries.getValue()) {

            // The key format must match what parseDate splits in loadUserData.
            String formatted = formatDate(entry.getDay());

            ArrayList<String> recipes;
            if(map.get(formatted) != null) {

                recipes = map.get(formatted);
                if(recipes == null) continue;
                recipes.add(entry.getName());

            }

            else {

                recipes = new ArrayList<>();
                recipes.add(entry.getName());

            }

            map.put(formatted, recipes);

        }

        Map<String, Object> plannerData = new HashMap<>();
        plannerData.put("daily_planner_data", map);

        // Only the planner field is changed; other fields of the user document stay as they are.
        db.collection("users").document(userId)
                .update(plannerData);

    }

    // Planner dates are stored as "year:month:day"
    private static String formatDate(CalendarDay day) {

        // The three CalendarDay values are joined as they are, with no padding; parseDate splits
        // on ':' and feeds them back in the same order.
        return day.getYear() + ":" + day.getMonth() + ":" + day.getDay();

    }

    /**
     * Coming-soon cookbooks get no click or spinner handling. The manager is captured
     * once, so a null manager leaves the click unset and makes the spinner do nothing.
     */
    private CookbookButton createCookbookView(Cookbook book) {

        CookbookButton view = new CookbookButton(book, context);

        if(!book.isComingSoon()) {

            LayoutManager manager = LayoutManager.getInstance();

            if(manager != null)
                view.getLayout().setOnClickListener((v) -> manager.getOverviewPage().selectCookbook(view));

            // The "content" value opens the cookbook detail; any other value refreshes the result
            // list on the same page.
            view.setOnCategorySelectedListener((button, index, value) -> {

                if(manager == null) return;

                boolean opensContent = button.getSelectedValue().equals("content");
                CookbooksFragment page = manager.getOverviewPage();

                if(opensContent) {

                    page.showCookbookDetail();

                }

                else page.refreshResults();

            });

        }

        return view;

    }

    /**
     * Splits on ':' and passes the three parts to Calendar.set as year, month and day, keeping the
     * current time of day. A string with fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    public static CalendarDay parseDate(String string) {

        String[] items = string.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(items[0]), Integer.parseInt(items[1]), Integer.parseInt(items[2]));

        return CalendarDay.from(cal);

    }

    /**
     * Posts only when the value differs or nothing is set yet, so observers are not notified again
     * for an unchanged balance.
     */
    private void setCredits(long value) {

        if(credits.getValue() == null || credits.getValue() != value)
            credits.setValue(value);

    }

    /**
     * Appends coming-soon cookbooks with empty category lists, then starts loadUserData whether or
     * not this query succeeded.
     */
    private void loadComingSoon() {

        db.collection("kucharky").whereEqualTo("coming_soon", true).get().addOnCompleteListener((task) -> {

            if(task.isSuccessful() && task.getResult() != null) {

                for(DocumentSnapshot cookbookDoc : task.getResult().getDocuments()) {

                    int order = 0;

                    Object ord = cookbookDoc.get("ord");

                    if(ord != null)
                        order = Integer.parseInt(ord.toString());

                    // Coming-soon cookbooks take their order from "ord" like released ones, so
                    // they sort among them.
                    Cookbook item = new Cookbook(cookbookDoc.getId(), cookbookDoc.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()), new LinkedList<>(), order);
                    // Coming-soon cookbooks have no categories, which
                    // createCookbookView uses to leave them inert.
                    item.setComingSoon(true);
                    cookbooks.add(item);

                }

            }

            // Outside the success check, so user data loads even when this query fails.
            loadUserData();

        });

    }

    /**
     * Each entry key is a catalog ingredient id or, for custom ones, a label. Entries without
     * "name" are fetched from "suroviny" and added when the fetch returns; custom entries are
     * built from the stored values and added at once.
     */
    private void loadIngredients(Map<String, Object> data) {

        if(data == null) return;

        for(Map.Entry<String, Object> entry : data.entrySet()) {

            Map<String, Object> values = (Map) entry.getValue();
            float amount = 0;
            boolean isDone = false;

            try {

                // If "sum" fails to parse, "done" is never read and stays false; if "sum" parses
                // but "done" fails, the catch resets the amount to 0.
                amount = Float.parseFloat(values.get("sum").toString());
                isDone = Boolean.parseBoolean(values.get("done").toString());

            }

            catch(Exception ignored) {
                amount = 0;
            }

            // A "name" key marks a custom entry, because buildIngredientsMap writes it only for
            // items whose id is "1".
            if(!values.containsKey("name")) {

                // The lambda needs effectively final copies of the parsed values.
                boolean finalIsDone = isDone;
                float finalAmount = amount;

                new ConnectionTimeoutTimer(context, db.collection("suroviny").document(entry.getKey()), (doc) -> {

                    // The type comes from the "typ" field of the fetched document.
                    IngredientType type = findIngredientType(doc.getString("typ"));

                    Material ingredient = new Material(
                            doc.getId(),
                            doc.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()),
                            doc.getString("jednotka"),
                            type,
                            finalAmount
                    );

                    ingredient.setSelected(finalIsDone);

                    LinkedList<Material> current = ingredients.getValue();
                    // Reads the list current at callback time and republishes it, so observers see
                    // each ingredient as it arrives.
                    if(current != null) { current.add(ingredient); ingredients.setValue(current); }

                });

            }

            else {

                Object name = values.get("name");
                Object unit = values.get("jednotka");
                Object type = values.get("type");

                LinkedList<Material> current = ingredients.getValue();

                // Custom items get the id "1", and a missing name or unit becomes an empty string.
                if(current != null) current.add(new Material("1", name == null ? "" : name.toString(), unit == null ? "" : unit.toString(), findIngredientType(type), amount));

            }

        }

    }

    /**
     * Stays true until the first user snapshot has been handled, so callers can tell whether user
     * data is in place.
     */
    public boolean isFirstLoad() {

        return firstLoad;

    }

    /**
     * Shows the payment dialog when the expiry is already past, and writes the expiry to the user
     * document only when nothing is cached or the cached date is earlier. The cached chefExpiry is
     * not changed here; loadUserData sets it from the next user snapshot.
     */
    public void setChefExpiry(Calendar expiry) {

        if(expiry.before(new Date())) {

            // nextWeek is one week after the moment of the call.
            Calendar nextWeek = Calendar.getInstance();
            nextWeek.setTime(new Date());
            nextWeek.add(Calendar.WEEK_OF_MONTH, 1);

            if(Calendar.getInstance().before(nextWeek))
                DialogFactory.getInstance(context).createConfirmDialog("Payment not successful", "Your last payment for APPK Chef was not successful. Please, check your Subscriptions in Play Store and update your payment method.", null);

        }

        // The write stores the expiry as a Firestore Timestamp, the type loadUserData casts the
        // field to.
        if(chefExpiry == null || chefExpiry.before(expiry))
            db.collection("users").document(userId).update("chef_expiry", new com.google.firebase.Timestamp(expiry.getTime()));

    }

    public MutableLiveData<ArrayList<String>> getCookedLiveData() {

        return cookedRecipes;

    }

    /**
     * The category filter applies only inside a cookbook filter. Items with no name are dropped. A
     * null or empty query matches every other item; otherwise matching is a case-insensitive
     * substring test. Results are sorted by name with the locale collator.
     */
    public ArrayList<RecipeItem> searchRecipes(String query, String cookbookId, String categoryId) {

        ArrayList<RecipeItem> temp = new ArrayList<>();

        for(RecipeItem item : recipes) {

            // With a cookbook id, items from other cookbooks are dropped, which includes the
            // tutorial, whose cookbook is empty.
            if(cookbookId != null && !cookbookId.isEmpty()) {

                if(!cookbookId.equals(item.getImage())) continue;

                if(categoryId != null && !categoryId.isEmpty())
                    if(!categoryId.equals(item.getNote())) continue;

            }

            // Items with a null name are dropped here, so the comparator below receives only
            // non-null names; a query "sou" matches "Soup" and "Sour".
            if(item.getSubtitle() != null && (query == null || query.isEmpty() || item.getSubtitle().toLowerCase().contains(query.toLowerCase())))
                temp.add(item);

        }

        // Collator.getInstance uses the default locale, so the ordering follows that locale's
        // rules.
        Collections.sort(temp, (r1, r2) -> Collator.getInstance().compare(r1.getSubtitle(), r2.getSubtitle()));

        return temp;

    }

    /**
     * Builds a new CookbookButton for each cookbook in order, replacing the previous list of
     * views.
     */
    public void updateCookbookViews() {

        cookbookViews = new LinkedList<>();

        if(!cookbooks.isEmpty())
            for(Cookbook cookbook : getSortedCookbooks())
                cookbookViews.add(createCookbookView(cookbook));

        Collections.sort(cookbookViews, (b1, b2) -> b1.getCookbook().getOrder() - b2.getCookbook().getOrder());

    }

    /**
     * Replaces the activity used for strings, dialogs and toasts; deleteRecipe closes the open
     * recipe only when this context is a LayoutManager.
     */
    public void setContext(LayoutManager c) {

        context = c;

    }

    /**
     * Iterates over a copy because removeIngredient changes the live list; each removal writes the
     * whole map, so n ingredients cause n writes.
     */
    public void removeAllIngredients() {

        if(getIngredientsLiveData() != null && getIngredientsLiveData().getValue() != null) {

            LinkedList<Material> list = new LinkedList<>(getIngredientsLiveData().getValue());

            for (Material ingredient : list)
                RecipeRepository.getInstance().removeIngredient(ingredient);

        }

    }

    /**
     * Changes the first list with that label and writes its full id list back to the list's
     * prefixed field; the LiveData is not republished.
     */
    public void removeRecipeFromList(String recipeId, String listName) {

        if(recipeLists.getValue() != null) {

            for (RecipeList recipeList : recipeLists.getValue()) {

                if (recipeList.getLabel().equals(listName)) {

                    recipeList.removeRecipeId(recipeId);
                    db.collection("users").document(userId).update(userId + "_receptylist_" + recipeList.getLabel(), recipeList.getRecipeIds());

                    break;

                }

            }

        }

    }

    public CookbookCategory findCategory(String bookId, String categoryId) {

        CookbookCategory cat = new CookbookCategory(categoryId, categoryId);
        Cookbook book = findCookbook(bookId);

        if(book != null)
            for(CookbookCategory item : book.getItems())
                if(item.getId().equals(categoryId))
                    cat = item;

        return cat;

    }

    /**
     * "all" always comes first, followed by one entry per distinct type id in ingredient order;
     * ingredients of types A, B, A give all, A, B.
     */
    public LinkedList<SelectorItem> getIngredientCategories() {

        LinkedList<SelectorItem> categories = new LinkedList<>();
        categories.add(new SelectorItem(context.getString(R.string.all_ingredients), "all"));

        if(ingredients.getValue() != null && !ingredients.getValue().isEmpty()) {

            nextIngredient:
            for(Material ingredient : ingredients.getValue()) {

                for(SelectorItem cat : categories)
                    if(cat.getValue().equals(ingredient.getType().getId())) continue nextIngredient;

                categories.add(new SelectorItem(ingredient.getType().getName(), ingredient.getType().getId()));

            }

        }

        return categories;

    }

    /**
     * Removes the first list with that label, republishes the LiveData and deletes the prefixed
     * field; the field delete is issued even when no local list matched.
     */
    public void removeRecipeList(String recipeListName) {

        if(recipeLists.getValue() != null) {

            for (RecipeList item : recipeLists.getValue()) {

                if (item.getLabel().equals(recipeListName)) {

                    recipeLists.getValue().remove(item);
                    break;

                }

            }

        }

        // Must be the same prefix that loadUserData strips and addRecipeList writes.
        String nodeName = userId + "_receptylist_" + recipeListName;

        recipeLists.setValue(recipeLists.getValue());
        db.collection("users").document(userId).update(nodeName, FieldValue.delete());

    }

    /**
     * Removes the recipe from the search index only, and closes the detail page when it is showing
     * a recipe whose title equals recipeId.
     */
    public void deleteRecipe(String recipeId) {

        RecipeItem item = findRecipe(recipeId);
        if(item == null) return;

        recipes.remove(item);

        if(context instanceof LayoutManager && ((LayoutManager) context).getDetailPage() != null && ((LayoutManager) context).getDetailPage().getRecipe() != null && ((LayoutManager) context).getDetailPage().getRecipe().getTitle().equals(recipeId))
            ((LayoutManager) context).closeRecipe(null);

    }

    /**
     * Builds a new Material from the five constructor values with the given amount; the selected
     * flag is not carried over by this call.
     */
    public Material copyIngredientWithAmount(Material ingredient, float amount) {

        return new Material(ingredient.getName(), ingredient.getLabel(), ingredient.getUnit(), ingredient.getType(), amount);

    }

    /**
     * Uses the four-value constructor, so this call sets no amount.
     */
    public Material createMaterial(DocumentSnapshot doc) {

        return new Material(doc.getId(), doc.getString(AppearanceManager.getInstance(context).getLocalizedNameKey()), doc.getString("jednotka"), findIngredientType(doc.getString("typ")));

    }

    /**
     * Linear search by id; when nothing matches it returns an empty placeholder, never null.
     */
    public RecipeItem findRecipe(String recipeId) {

        for(RecipeItem recipe : recipes)
            if(recipe.getTitle().equals(recipeId))
                return recipe;

        return new RecipeItem("", "", "", "");

    }

    public MutableLiveData<LinkedList<DateEntry>> getPlannerLiveData() {

        return plannerEntries;

    }

    /**
     * One date per entry, so a day with two planned recipes appears twice.
     */
    public ArrayList<CalendarDay> getPlannedDates() {

        ArrayList<CalendarDay> dates = new ArrayList<>();

        if(plannerEntries.getValue() != null) {

            for (DateEntry entry : plannerEntries.getValue())
                dates.add(entry.getDay());

        }

        return dates;

    }

    /**
     * Linear search; false when the cooked list is null.
     */
    public boolean isCooked(String recipeId) {

        if(cookedRecipes.getValue() != null)
            for(String item : cookedRecipes.getValue())
                if(item.equals(recipeId))
                    return true;

        return false;

    }

    /**
     * Writes with arrayUnion on the document of AppearanceManager's user id, then appends locally
     * and republishes so observers refresh.
     */
    public void addCookedRecipe(String recipeId) {

        getDb().collection("users").document(AppearanceManager.getInstance(context).getUserId()).update("cooked", FieldValue.arrayUnion(recipeId));

        ArrayList<String> recipes = cookedRecipes.getValue();
        if(recipes == null) recipes = new ArrayList<>();

        recipes.add(recipeId);
        cookedRecipes.setValue(recipes);

    }

    /**
     * False until a chef_expiry has been read, and false once that moment has passed.
     */
    public boolean isChef() {

        return chefExpiry != null && chefExpiry.after(Calendar.getInstance());

    }

    /**
     * Removes the id from the server array; the local list is changed in place without setValue,
     * so observers are not notified, and the balance is recomputed on the next user snapshot.
     */
    public void unlikeRecipe(String recipeId) {

        getDb().collection("users").document(AppearanceManager.getInstance(context).getUserId()).update("liked", FieldValue.arrayRemove(recipeId));
        if(likedRecipes.getValue() != null) likedRecipes.getValue().remove(recipeId);

    }

    /**
     * Sorts the shared list in place, and the last cookbook with that id wins; an empty
     * placeholder cookbook is returned instead of null.
     */
    public Cookbook findCookbook(String cookbookId) {

        Cookbook match = null;

        for(Cookbook cookbook : getSortedCookbooks())
            if(cookbook.getName().equals(cookbookId))
                match = cookbook;

        if(match == null) match = new Cookbook("", "", new LinkedList<>(), 0);
        return match;

    }

    /**
     * Removes the first entry with this recipe and day, then rewrites the whole planner field even
     * if nothing matched; the LiveData is changed in place without setValue.
     */
    public void removePlannedRecipe(String recipeId, CalendarDay viewedDate) {

        if(plannerEntries.getValue() != null) {

            for (DateEntry entry : plannerEntries.getValue())
                if (entry.getName().equals(recipeId) && entry.getDay().equals(viewedDate)) {

                    plannerEntries.getValue().remove(entry);
                    break;

                }

        }

        savePlanner();

    }

    /**
     * Updates only the first list with that label and writes its whole id list, with a toast for
     * success or failure; the LiveData is republished whether or not a list matched.
     */
    public void addRecipeToList(String recipeId, String listName) {

        if(recipeLists.getValue() != null) {

            for (RecipeList recipeList : recipeLists.getValue()) {

                if (!recipeList.getLabel().equals(listName)) continue;

                recipeList.addRecipeId(recipeId);

                Map<String, Object> data = new HashMap<>();
                data.put(userId + "_receptylist_" + listName, recipeList.getRecipeIds());

                db.collection("users").document(userId)
                        .update(data)
                        .addOnSuccessListener(v ->
                                Toast.makeText(context, context.getString(R.string.recipe_saved), Toast.LENGTH_SHORT).show()
                        ).addOnFailureListener((e) ->
                                Toast.makeText(context, context.getString(R.string.recipe_not_saved), Toast.LENGTH_SHORT).show()
                        );

                break;

            }

            recipeLists.setValue(recipeLists.getValue());

        }

    }

    /**
     * Adds a local list and creates or replaces the prefixed field with an empty array; "Dinner"
     * for user u1 writes field "u1_receptylist_Dinner", and no check prevents a second list with
     * the same name.
     */
    public void addRecipeList(String listName) {

        String nodeName = userId + "_receptylist_" + listName;

        Map<String, Object> data = new HashMap<>();
        data.put(nodeName, new ArrayList<>());

        LinkedList<RecipeList> list = recipeLists.getValue();
        if(list == null) list = new LinkedList<>();
        list.add(new RecipeList(listName, new ArrayList<>()));

        recipeLists.setValue(list);
        db.collection("users").document(userId).update(data);

    }

    public MutableLiveData<LinkedList<Material>> getIngredientsLiveData() {

        return ingredients;

    }

    /**
     * Merges categories of all cookbooks by id, so a later cookbook's name wins for a shared id;
     * the result follows HashMap iteration order, which is unspecified.
     */
    public LinkedList<SelectorItem> getCategoryFilters() {

        LinkedList<SelectorItem> categories = new LinkedList<>();

        Map<String, String> pairs = new HashMap<>();

        for(Cookbook book : cookbooks)
            for(CookbookCategory category : book.getItems())
                pairs.put(category.getId(), category.getName());

        for(Map.Entry<String, String> entry : pairs.entrySet())
            categories.add(new SelectorItem(entry.getValue(), entry.getKey()));

        return categories;

    }

    /**
     * Writes with arrayUnion, then appends locally and republishes; the balance updates on the
     * next user snapshot.
     */
    public void addLikedRecipe(String recipeId) {

        getDb().collection("users").document(AppearanceManager.getInstance(context).getUserId()).update("liked", FieldValue.arrayUnion(recipeId));
        ArrayList<String> recipes = likedRecipes.getValue();
        if(recipes == null) recipes = new ArrayList<>();

        recipes.add(recipeId);
        likedRecipes.setValue(recipes);

    }

    /**
     * Sorts the shared list in place and returns it, not a copy. Collections.sort is stable, so
     * cookbooks with equal order keep their insertion order.
     */
    public LinkedList<Cookbook> getSortedCookbooks() {

        Collections.sort(cookbooks, (b1, b2) -> b1.getOrder() - b2.getOrder());

        return cookbooks;

    }

    /**
     * Null until the application_data message has loaded, or when no text exists for the current
     * language.
     */
    public String getMessage() {

        return message;

    }

    /**
     * Removes the first item that matches by an id longer than one character, or by equal labels,
     * then republishes and writes the whole ingredient map.
     */
    public void removeIngredient(Material material) {

        LinkedList<Material> list = new LinkedList<>();
        if(ingredients.getValue() != null) list = ingredients.getValue();

        for(Material item : list) {

            if(item.getName().length() > 1 && item.getName().equals(material.getName()) || item.getLabel().equals(material.getLabel())) {

                // Breaking right after the remove ends the iteration before the changed list is
                // read again.
                list.remove(item);
                break;

            }

        }

        ingredients.setValue(list);
        // getInstance returns this same object once init has run, so the write uses this list.
        RecipeRepository.getInstance().getDb().collection("users").document(AppearanceManager.getInstance(context).getUserId())
                .update(RecipeRepository.getInstance().buildIngredientsMap());

    }

    /**
     * Sorts the caller's list in place by type order, then groups by type id in first-seen order,
     * copying each item into a new Material. With type B ordered before A, items a1, b1, a2 become
     * B[b1], A[a1, a2]; the stable sort keeps a1 before a2.
     */
    public LinkedList<IngredientList> groupIngredients(LinkedList<Ingredient> ingredients) {

        LinkedList<IngredientList> temp = new LinkedList<>();

        Collections.sort(ingredients, (i1, i2) -> i1.getType().getOrder() - i2.getType().getOrder());

        nextIngredient:
        for(Ingredient ingredient : ingredients) {

            if(!temp.isEmpty())
                for(IngredientList group : temp)
                    if(group.getNote().equals(ingredient.getType().getId())) {

                        group.addItem(new Material(ingredient.getName(), ingredient.getLabel(), ingredient.getUnit(), ingredient.getType(), ingredient.getAmount()));
                        continue nextIngredient;

                    }

            IngredientList group = new IngredientList(ingredient.getType().getName(), ingredient.getType().getId(), new LinkedList<>());
            group.addItem(new Material(ingredient.getName(), ingredient.getLabel(), ingredient.getUnit(), ingredient.getType(), ingredient.getAmount()));

            temp.add(group);

        }

        return temp;

    }

    /**
     * Flags the first item matched by id, when that id is longer than one character, or by label,
     * then writes the whole map; observers are not notified, since the LiveData is not
     * republished.
     */
    public void setIngredientDone(Material material, boolean done) {

        if(ingredients.getValue() != null && !ingredients.getValue().isEmpty()) {

            for (Material ingredient : ingredients.getValue()) {

                if ((material.getName().length() > 1 && ingredient.getName().equals(material.getName())) || ingredient.getLabel().equals(material.getLabel())) {

                    ingredient.setSelected(done);
                    break;

                }

            }

        }

        RecipeRepository.getInstance().getDb().collection("users").document(AppearanceManager.getInstance(context).getUserId())
                .update(RecipeRepository.getInstance().buildIngredientsMap());

    }

    public MutableLiveData<ArrayList<String>> getLikedLiveData() {

        return likedRecipes;

    }

    /**
     * Appends to the live list when it exists, republishes, rewrites the planner field and shows
     * the saved toast in every case.
     */
    public void addPlannedRecipe(String recipeId, CalendarDay viewedDate) {

        LinkedList<DateEntry> entries = plannerEntries.getValue();
        if(entries != null) entries.add(new DateEntry(recipeId, viewedDate));

        plannerEntries.setValue(entries);
        savePlanner();

        Toast.makeText(context, context.getString(R.string.recipe_saved), Toast.LENGTH_SHORT).show();

    }

    public MutableLiveData<LinkedList<RecipeList>> getRecipeListLiveData() {

        return recipeLists;

    }

    /**
     * One summary per list with its id count; labels are stored without the prefix, so the replace
     * only alters labels that still contain it.
     */
    public LinkedList<NamedEntry> getRecipeListSummaries() {

        LinkedList<NamedEntry> summaries = new LinkedList<>();

        if(recipeLists.getValue() != null && !recipeLists.getValue().isEmpty()) {

            for (RecipeList recipeList : recipeLists.getValue())
                summaries.add(new NamedEntry(recipeList.getLabel().replace(userId + "_receptylist_", ""), recipeList.getRecipeIds().size()));

        }

        return summaries;

    }

    /**
     * The shown text has the prefix removed, while the value keeps the raw label, which
     * getRecipeListItems matches against.
     */
    public LinkedList<SelectorItem> getRecipeListFilters() {

        LinkedList<SelectorItem> filters = new LinkedList<>();

        if(recipeLists.getValue() != null && !recipeLists.getValue().isEmpty()) {

            for (RecipeList recipeList : recipeLists.getValue())
                filters.add(new SelectorItem(recipeList.getLabel().replace(userId + "_receptylist_", ""), recipeList.getLabel()));

        }

        return filters;

    }

    /**
     * Returns the ids of the last list with that label, or a new empty list when none matches.
     */
    public ArrayList<String> getRecipeListItems(String key) {

        ArrayList<String> items = new ArrayList<>();

        if(recipeLists.getValue() != null && !recipeLists.getValue().isEmpty()) {

            for (RecipeList recipeList : recipeLists.getValue())
                if (recipeList.getLabel().equals(key))
                    items = recipeList.getRecipeIds();

        }

        return items;

    }

    public ArrayList<RecipeItem> getRecipes() {

        return recipes;

    }

    /**
     * A catalog item whose id matches gets its amount increased, for example 2 + 3 gives 5. An
     * item matched by label counts as found, but its amount is not changed. Otherwise the new item
     * is appended. The list is republished and the whole map written.
     */
    public void addIngredient(Material ingredient) {

        LinkedList<Material> list = new LinkedList<>();
        if(ingredients.getValue() != null) list = ingredients.getValue();

        boolean found = false;

        for(Material item : list) {

            if(item.getName().length() > 1 && item.getName().equals(ingredient.getName())) {

                item.setAmount(ingredient.getAmount() + item.getAmount());

                found = true;

                break;

            }

            else if(item.getLabel().equals(ingredient.getLabel())) {

                found = true;
                break;

            }

        }

        if(!found) list.add(ingredient);

        ingredients.setValue(list);

        RecipeRepository.getInstance().getDb().collection("users").document(AppearanceManager.getInstance(context).getUserId())
                .update(RecipeRepository.getInstance().buildIngredientsMap());

    }

    /**
     * Converts types in load order into selector entries of name and id.
     */
    public LinkedList<SelectorItem> getTypes() {

        LinkedList<SelectorItem> selectorItems = new LinkedList<>();

        for(IngredientType type : types)
            selectorItems.add(new SelectorItem(type.getName(), type.getId()));

        return selectorItems;

    }

    /**
     * Compares ids only, so every custom ingredient, all with id "1", matches any other custom
     * one.
     */
    public boolean hasIngredient(Material ingredient) {

        if(ingredients.getValue() != null)
            for(Material item : ingredients.getValue())
                if(item.getName().equals(ingredient.getName()))
                    return true;

        return false;

    }

    /**
     * String.equals receives the id object, so only String ids can match a loaded type. The id
     * "own" yields the custom type, and any other unknown or empty id yields an empty type with
     * order 0.
     */
    public IngredientType findIngredientType(Object id) {

        if(id != null && !id.toString().isEmpty())
            for(IngredientType type : types)
                if(type.getId().equals(id))
                    return type;

        if(id != null && id.equals("own")) return new IngredientType(context.getString(R.string.custom_type), "own", 0);
        return new IngredientType("", "", 0);

    }

    public LinkedList<CookbookButton> getCookbookViews() {

        return cookbookViews;

    }

    /**
     * Returns the recipe ids planned on that day, in entry order.
     */
    public ArrayList<String> getPlannedRecipes(CalendarDay date) {

        ArrayList<String> recipes = new ArrayList<>();

        if(plannerEntries.getValue() != null)
            for(DateEntry entry : plannerEntries.getValue())
                if(entry.getDay().equals(date))
                    recipes.add(entry.getName());

        return recipes;

    }

    public LinkedList<RecipeItem> getNewest() {
        return newestRecipes;
    }

    public LinkedList<RecipeItem> getMostLiked() {
        return mostLikedRecipes;
    }

    public LinkedList<RecipeItem> getMostCooked() {
        return mostCookedRecipes;
    }

    /**
     * Must run before getInstance or getDb are used; each call builds a new instance, which
     * restarts every load.
     */
    public static void init(LayoutManager baseActivity) {

        instance = new RecipeRepository(baseActivity);

    }

    /**
     * Returns 0 while no balance has been set.
     */
    public long getCreditsValue() {

        long value = 0;

        if(credits != null && credits.getValue() != null)
            value = credits.getValue();

        return value;

    }

    public FirebaseUser getCurrentUser() {

        return FirebaseAuth.getInstance().getCurrentUser();

    }

    /**
     * Unlike findCookbook, this returns null when no view matches.
     */
    public CookbookButton findCookbookView(String name) {

        for(CookbookButton button : cookbookViews)
            if(button.getCookbook().getName().equals(name))
                return button;

        return null;

    }

    /**
     * An empty categoryId keeps every ingredient; otherwise only that type id is kept. Items are
     * grouped by type, items inside a group keep list order, and the groups end up sorted by title
     * with the locale collator.
     */
    public LinkedList<IngredientList> groupIngredientsByCategory(String categoryId) {

        LinkedList<Material> sorted = new LinkedList<>();

        if(ingredients.getValue() != null && !ingredients.getValue().isEmpty())
            for(Material ingredient : ingredients.getValue()) {

                if(!categoryId.isEmpty() && !ingredient.getType().getId().equals(categoryId)) continue;

                sorted.add(ingredient);

            }

        Collections.sort(sorted, (i1, i2) -> i1.getType().getOrder() - i2.getType().getOrder());

        LinkedList<IngredientList> temp = new LinkedList<>();

        nextIngredient:
        for(Material ingredient : sorted) {

            if(!temp.isEmpty())
                for(IngredientList group : temp)
                    if(group.getNote().equals(ingredient.getType().getId())) {

                        group.addItem(ingredient);
                        continue nextIngredient;

                    }

            IngredientList group = new IngredientList(ingredient.getType().getName(), ingredient.getType().getId(), new LinkedList<>());
            group.addItem(ingredient);

            temp.add(group);

        }

        Collections.sort(temp, (g1, g2) -> Collator.getInstance().compare(g1.getTitle(), g2.getTitle()));

        return temp;

    }

    /**
     * Sorts the shared cookbooks list in place, then lists two fixed entries followed by one per
     * cookbook, using getCode as the text and getName, the id that findCookbook matches, as the
     * value.
     */
    public LinkedList<SelectorItem> getCookbookFilters() {

        LinkedList<SelectorItem> selectorItems = new LinkedList<>();

        Collections.sort(cookbooks, (b1, b2) -> b1.getOrder() - b2.getOrder());

        selectorItems.add(new SelectorItem(context.getString(R.string.all), "all"));
        selectorItems.add(new SelectorItem(context.getString(R.string.all_cookbooks), "all_cookbooks"));

        for(Cookbook group : cookbooks)
            selectorItems.add(new SelectorItem(group.getCode(), group.getName()));

        return selectorItems;

    }

    /**
     * The callback runs only for a successful query with a result; on failure nothing is called.
     */
    public void runQuery(Query query, QueryCallback callback) {

        query.get().addOnCompleteListener((task) -> {

            QuerySnapshot result = task.isSuccessful() ? task.getResult() : null;
            if(result != null) callback.accept(result);

        });

    }

    /**
     * The callback is always called, with null when the read fails or returns no result.
     */
    public void getDocument(DocumentReference reference, DocumentCallback callback) {

        reference.get().addOnCompleteListener((task) ->
                callback.accept(task.isSuccessful() && task.getResult() != null ? task.getResult() : null)
        );

    }

    /**
     * Receives the result of runQuery on success only.
     */
    public interface QueryCallback {

        void accept(QuerySnapshot queryResult);

    }

    /**
     * Receives the document from getDocument, or null when the read fails.
     */
    public interface DocumentCallback {

        void accept(DocumentSnapshot doc);

    }

}

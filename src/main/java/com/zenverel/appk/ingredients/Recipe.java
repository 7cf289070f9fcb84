/*
 * Builds a recipe model from a Firestore document. The document id becomes the title, and
 * RecipeRepository lookups resolve the cookbook, category and ingredient types. Steps come from
 * the list stored under "postup_" plus the app's language code. A null snapshot gives an empty
 * recipe that holds only an empty ingredient list. Setters let callers replace the time,
 * difficulty, image and localized title after loading.
 */
package com.zenverel.appk.ingredients;

import android.net.Uri;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.services.RecipeRepository;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Recipe {
    private Cookbook cookbook;
    private CookTime time;
    private int difficulty;
    private LinkedList<Ingredient> ingredients;
    private float grammage;
    private Uri imageUri;
    private String imageUrl;
    private String title;
    private CookbookCategory category;
    private String author;
    private LinkedList<String> steps;
    private ArrayList<Map<String, Object>> stepsData;
    private Map<String, Object> ingredientMap;
    private String localizedTitle;

    public Recipe(DocumentSnapshot recipeData) {
        this.ingredients = new LinkedList<>();

        // Every other field keeps its default here, including grammage 0 and null steps and
        // stepsData.
        if (recipeData == null)
            return;

        this.title = recipeData.getId();
        // The localized title is read from the field name the service helper gives for the current
        // language.
        this.localizedTitle = recipeData.getString(LayoutManager.getInstance().getServiceHelper().getLocalizedNameKey());
        this.cookbook = RecipeRepository.getInstance().findCookbook(recipeData.getString("country"));
        // The "country" value must resolve to a cookbook, because getName is called on it
        // unconditionally.
        this.category = RecipeRepository.getInstance().findCategory(cookbook.getName(), recipeData.getString("obor"));
        this.author = recipeData.getString("author");
        // difficulty stays 0 when absent and becomes 1 when the value does not parse as an int.
        // For example, a stored 2.0 turns into "2.0", which fails to parse.
        try {
            Object c = recipeData.get("difficulty");
            if (c != null)
                this.difficulty = Integer.parseInt(c.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            this.difficulty = 1;
        }
        // A missing or malformed "time" becomes 0:00 inside CookTime.
        this.time = new CookTime(recipeData.getString("time"));
        setGrammage(recipeData.get("grammage"));


        Map<String, Object> ingredientMap = (Map<String, Object>) recipeData.get("surovinyMap");
        // A missing map is replaced by an empty one, so a loaded recipe never returns null here.
        this.ingredientMap = ingredientMap == null ? new HashMap<>() : ingredientMap;


        // Each custom entry needs name, mnozstvi, jednotka and typ values, because toString is
        // called on each of them. The first Ingredient argument is fixed at "1".
        if (recipeData.get("custom_ingredients") != null) {
            ArrayList<Object> custom = (ArrayList<Object>) recipeData.get("custom_ingredients");

            for (Object ingr : custom) {
                Map<String, Object> ing = (Map<String, Object>) ingr;
                ingredients.add(new Ingredient("1", ing.get("name").toString(), ing.get("mnozstvi").toString(), ing.get("jednotka").toString(), RecipeRepository.getInstance().findIngredientType(ing.get("typ").toString())));
            }
        }
        Object image = recipeData.get("image");
        // An empty image string is treated as no image.
        this.imageUrl = image != null && !image.toString().isEmpty() ? image.toString() : null;

        this.steps = new LinkedList<>();

        // stepsData stays null when the document has no list for the current language. Entries
        // without a "step" value are left out of steps but remain in stepsData, so the two lists
        // can differ in length.
        this.stepsData = (ArrayList<Map<String, Object>>) recipeData.get("postup_" + LayoutManager.getInstance().getServiceHelper().getLanguageCode());

        if (stepsData != null) {
            for (Map<String, Object> step : stepsData) {
                Object stepString = step.get("step");
                if (stepString != null) {
                    steps.add(stepString.toString());
                }
            }
        }
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Falls back to 250 when the value is null, unparsable or zero, which keeps the divisor in
     * getTotals nonzero. For example, "0" gives 250 and "300" gives 300.
     */
    public void setGrammage(Object grammageObject) {
        try {
            this.grammage = Float.parseFloat(grammageObject.toString());
            if (this.grammage == 0) {
                this.grammage = 250;
            }
        } catch (Exception ex) {
            this.grammage = 250;
        }
    }

    public void setLocalizedTitle(String localizedTitle) {
        this.localizedTitle = localizedTitle;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setTime(CookTime time) {
        this.time = time;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public Cookbook getCookbook() {
        return cookbook;
    }

    public CookTime getTime() {
        return time;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public float getGrammage() {
        return grammage;
    }

    public String getTitle() {
        return title;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public CookbookCategory getCategory() {
        return category;
    }

    public LinkedList<String> getSteps() {
        return steps;
    }

    public ArrayList<Map<String, Object>> getStepsData() {
        return stepsData;
    }

    public LinkedList<Ingredient> getIngredients() {
        return ingredients;
    }

    public Map<String, Object> getIngredientMap() {
        return ingredientMap;
    }
}

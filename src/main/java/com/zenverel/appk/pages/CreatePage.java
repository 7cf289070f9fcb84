/*
 * Lets the user create or edit a recipe kept in the recepty Firestore collection, with its title,
 * cook time, grammage, difficulty, ingredient list, bulleted procedure and an image in Firebase
 * Storage. onCreate wires the views and calls loadRecipe, which either fills a blank Recipe or
 * reads the document and then resolves each suroviny id asynchronously. Each of those paths
 * redraws the list through refreshIngredients. Most edits go straight into the recipe field
 * through the setters and text watchers, while the procedure is read from its text box only in
 * commitChanges. commitChanges turns the object into a map, adds or updates the document, then
 * calls uploadImage with the document id. The procedure can also be filled by text recognition on
 * a photo taken or picked, with request code 1888 linking startCameraSource, startFileSource and
 * onActivityResult.
 */
package com.zenverel.appk.pages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.dialogs.EditTextDialog;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.Ingredient;
import com.zenverel.appk.ingredients.IngredientList;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.ingredients.Recipe;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.github.mmin18.widget.RealtimeBlurView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

public class CreatePage extends BaseActivity {
    /** One timer thread serves every press's removal task, so presses leave no threads behind. */
    private static final Timer BUTTON_TIMER = new Timer(true);
    private EditText procedureText;
    /**
     * Separator placed before every step after the first. The first step gets it without the
     * newline, so the text reads as "• step" lines, and commitChanges splits on this same string
     * to get the steps back.
     */
    private String bulletPrefix = "\n• ";
    /**
     * Set true while a row's name is held down and false on release.
     */
    boolean pressed;
    Recipe recipe;
    /**
     * Image chosen in the upload dialog. It stays null until one is picked, and uploadImage does
     * nothing while it is null.
     */
    private Uri imageUri;
    /**
     * Rebuilt on each commit as maps holding the step text and the type simple, stored under
     * postup_ plus the language code.
     */
    private ArrayList<Map<String, Object>> recipeSteps;
    /**
     * Found lazily by refreshIngredients and then reused by addSectionHeader, so headers can only
     * be added after a refresh has run.
     */
    private LinearLayout ingredientsLayout;

    /**
     * Runs on-device text recognition over the bitmap and joins the value of each detected block
     * in ascending key order, with a newline after each. The recognizer is released right after
     * detect, before the results are read, and an image with no text gives an empty string.
     */
    private String recognizeText(Bitmap imageBitmap) {
        TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        Frame.Builder builder = new Frame.Builder();
        builder.setBitmap(imageBitmap);
        Frame frame = builder.build();

        StringBuilder text = new StringBuilder();

        SparseArray<TextBlock> items = textRecognizer.detect(frame);
        textRecognizer.release();
        for (int i = 0; i < items.size(); i++) {
            text.append(items.get(items.keyAt(i)).getValue()).append("\n");
        }

        return text.toString();
    }

    /**
     * Stores the grammage on the recipe and shows it through x_per_portion, formatted by
     * Float.toString, so 250 shows as 250.0.
     */
    private void setGrammage(float grammage) {
        recipe.setGrammage(grammage);
        ((Note) findViewById(R.id.create_grammary_text)).setText(getString(R.string.x_per_portion, Float.toString(grammage)));
    }

    /**
     * Shows hours and minutes joined by a colon, then stores the time on the recipe.
     */
    private void setCookTime(CookTime cookTime) {
        ((Note) findViewById(R.id.create_time_text)).setText(cookTime.getHours() + ":" +  cookTime.getMinutes());
        recipe.setTime(cookTime);
    }

    /**
     * Shows the level through x_difficulty and stores it on the recipe. The selector in onCreate
     * offers values 1 to 5 and passes difficulty - 1 as the current position.
     */
    public void setDifficulty(int difficulty) {
        ((Note) findViewById(R.id.create_difficulty_text)).setText(getString(R.string.x_difficulty, difficulty));
        recipe.setDifficulty(difficulty);
    }

    /**
     * Uploads the picked image under recipes/ with a name built from the document id followed by
     * the current time in milliseconds, so each upload gets a new file name. Nothing is sent when
     * no image was picked, or when the picked URI matches the one loaded for this recipe.
     */
    private void uploadImage(String uid) {
        if (imageUri == null) {
            return;
        }
        String name = uid + new Date().getTime();
        if (recipe.getImageUri() == null || !recipe.getImageUri().toString().equals(imageUri.toString())) {
            FirebaseStorage.getInstance().getReference("recipes/" + name).putFile(imageUri).addOnCompleteListener(taskSnapshot -> {
                // All four checks must pass before the document is changed, so a failed upload
                // leaves the stored image name and the old file as they were.
                if (taskSnapshot.isSuccessful() &&
                        taskSnapshot.getResult() != null &&
                        taskSnapshot.getResult().getMetadata() != null &&
                        taskSnapshot.getResult().getMetadata().getPath() != null) {
                    // The image field receives the file name alone, without the recipes/ path.
                    RecipeRepository.getDb().collection("recepty").document(uid).update("image", name);
                    // The previous file is deleted only when a loaded image existed and the
                    // different one picked is uploaded.
                    if (recipe.getImageUri() != null) {
                        FirebaseStorage.getInstance().getReference("recipes/" + recipe.getImageUrl()).delete();
                    }
                }
            });
        }
    }

    /**
     * Adds a full-width divider row holding a bold single-line title. refreshIngredients calls it
     * with a group title before each group and with an empty string after it, which leaves a bare
     * divider row closing the section.
     */
    private void addSectionHeader(String category) {
        LinearLayout parent = new LinearLayout(this);
        Note header = new Note(this, Note.NoteType.HEADER);
        header.setBold(true);
        header.setSingleLine(true);
        header.setText(category);
        header.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        header.setTextColor(AppearanceManager.getInstance(this).resolveThemeAttribute(R.attr.colorSecondaryDark));
        // One step smaller than the item text in the ingredient rows.
        header.setTextSize(AppearanceManager.getInstance(this).getFontSize() - 1);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5f);
        headerParams.setMargins(0, AppearanceManager.dpToPx(10, this), 0, 0);
        parent.addView(header, headerParams);
        parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.setBackgroundResource(R.drawable.divider);
        ingredientsLayout.addView(parent);
    }

    /**
     * Turns recognized text into the bulleted form the procedure box uses. Null gives an empty
     * string.
     */
    private String formatSteps(String steps) {
        if (steps == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Each non-blank line is prefixed with bulletPrefix, the first one without its newline as
        // in loadRecipe, and the newline separators are dropped. "Mix\n\nBake" becomes
        // "• Mix\n• Bake". Whitespace-only lines are appended as they are, with no separator.
        for (String line : steps.split("\n")) {
            if (!TextUtils.isEmpty(line.trim())) {
                result.append(result.length() == 0 ? bulletPrefix.replace("\n", "") : bulletPrefix);
            }
            result.append(line);
        }
        return result.toString();
    }

    /**
     * An empty or null id starts a new recipe with CookTime(1, 0), grammage 250, difficulty 1 and
     * the delete button hidden. Otherwise the document is read asynchronously and the fields are
     * filled in the callback. A failed read leaves a blank Recipe but puts no defaults on the
     * screen.
     */
    private void loadRecipe(String uid) {
        if (uid == null || uid.isEmpty()) {
            findViewById(R.id.create_delete_recipe).setVisibility(View.INVISIBLE);
            // Created before the setters below, since each of them writes into recipe.
            recipe = new Recipe(null);
            setTitle(getString(R.string.new_recipe));
            setCookTime(new CookTime(1, 0));
            setGrammage(250);
            setDifficulty(1);
            refreshIngredients();
        } else {
            findViewById(R.id.create_delete_recipe).setVisibility(View.VISIBLE);
            RecipeRepository.getDb().collection("recepty").document(uid).get().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    recipe = new Recipe(task.getResult());
                    setTitle(recipe.getLocalizedTitle());
                    setCookTime(recipe.getTime());
                    setGrammage(recipe.getGrammage());
                    setDifficulty(recipe.getDifficulty());
                    // Steps are joined as "• first\n• second" and so on, the same form the watcher
                    // in onCreate builds and commitChanges splits.
                    if (!recipe.getSteps().isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(bulletPrefix.replace("\n", ""));
                        sb.append(recipe.getSteps().getFirst());
                        for (int i = 1; i < recipe.getSteps().size(); i++) {
                            sb.append(bulletPrefix);
                            sb.append(recipe.getSteps().get(i));
                        }
                        procedureText.setText(sb.toString());
                    }
                    if (recipe.getIngredientMap() != null) {
                        // Recipe(doc) has already added the custom_ingredients, so they are shown
                        // now and counted in below.
                        refreshIngredients();
                        // Example: with 2 custom ingredients and 3 ids in the map, the list is
                        // redrawn once now and again when its size reaches 5.
                        int customCount = recipe.getIngredients().size();
                        for (Map.Entry<String, Object> entry : recipe.getIngredientMap().entrySet()) {
                            RecipeRepository.getDb().collection("suroviny").document(entry.getKey()).get().addOnCompleteListener(lookup -> {
                               if (lookup.isSuccessful() && lookup.getResult() != null) {
                                   recipe.getIngredients().add(new Ingredient(lookup.getResult(), entry.getValue()));
                               } else {
                                   // A failed lookup still adds an entry built from the id alone,
                                   // so the size checked below grows by one on every answer.
                                   recipe.getIngredients().add(new Ingredient(entry.getKey(), entry.getValue()));
                               }
                               // Refreshes once more, when the last lookup has answered.
                               if (recipe.getIngredients().size() == customCount + recipe.getIngredientMap().size()) {
                                   refreshIngredients();
                               }
                            });
                        }
                    }
                    // Turns the stored file name into a download URL. It keeps the URL on the
                    // recipe, so uploadImage can compare it with a newly picked image, and shows
                    // it in both image views.
                    if (recipe.getImageUrl() != null) {
                        FirebaseStorage.getInstance().getReference().child("recipes/" + recipe.getImageUrl()).getDownloadUrl().addOnSuccessListener(uri -> {
                            recipe.setImageUri(uri);
                            Glide.with(this).load(uri).into((ImageView) findViewById(R.id.create_image));
                            Glide.with(this).load(uri).into((ImageView) findViewById(R.id.create_image_bg));
                        });
                    }
                } else {
                    recipe = new Recipe(null);
                }
            });
        }
    }

    /**
     * Shows the title in the header and stores it as the localized title. It is also the callback
     * of the name dialog set up in onCreate.
     */
    private void setTitle(String title) {
        ((Note) findViewById(R.id.create_header_text)).setText(title);
        recipe.setLocalizedTitle(title);
    }

    /**
     * Rebuilds the whole ingredient section from recipe's list, so an addition or removal shows
     * only after it is called. An empty list gives a single placeholder row. Otherwise
     * RecipeRepository groups the ingredients, and each group gets a header, its rows and a
     * closing empty header.
     */
    final void refreshIngredients() {
        if (ingredientsLayout == null) {
            ingredientsLayout = findViewById(R.id.create_suroviny);
        }
        // Old rows are cleared first, since each call adds every row again.
        ingredientsLayout.removeAllViews();
        if (recipe.getIngredients().isEmpty()) {
            LinearLayout parent = new LinearLayout(this);
            parent.setBackgroundResource(R.drawable.divider);
            parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Note text = new Note(this);
            text.setNoteType(Note.NoteType.ITEM);
            text.setText(getString(R.string.no_ingredients_selected));
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            text.setTextColor(AppearanceManager.getInstance(this).resolveThemeAttribute(R.attr.colorSecondaryDark));
            text.setTextSize(AppearanceManager.getInstance(this).getFontSize());
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(0, AppearanceManager.dpToPx(10, this), 0, 0);
            parent.addView(text, textParams);
            ingredientsLayout.addView(parent);
            addSectionHeader("");
            return;
        }
        for (IngredientList group : RecipeRepository.getInstance().groupIngredients(recipe.getIngredients())) {
            addSectionHeader(group.getTitle());
            for (Material material : group.getItems()) {
                LinearLayout parent = new LinearLayout(this);
                parent.setBackgroundResource(R.drawable.divider);
                parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                parent.setOrientation(LinearLayout.HORIZONTAL);
                parent.setPadding(40, 0, 0, 0);
                // Weights 5, 2, 1 and 2 split each row into name, amount, unit and an empty
                // spacer. With zero widths, the name takes half of the row.
                LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5f);
                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
                param3.setMargins(0, AppearanceManager.dpToPx(10, this), 0, 0);
                Note text = new Note(this, Note.NoteType.ITEM);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setText(material.getLabel());
                text.setGravity(Gravity.BOTTOM);
                text.setTextColor(AppearanceManager.getInstance(this).resolveThemeAttribute(R.attr.colorSecondaryDark));
                text.setTextSize(AppearanceManager.getInstance(this).getFontSize());
                parent.addView(text, param3);

                com.zenverel.appk.components.EditText amount = new com.zenverel.appk.components.EditText(this);
                amount.setSingleLine(true);
                amount.setEllipsize(TextUtils.TruncateAt.END);
                amount.setGravity(Gravity.BOTTOM | Gravity.END);
                amount.setTextColor(AppearanceManager.getInstance(this).resolveThemeAttribute(R.attr.colorSecondaryDark));
                amount.setTextSize(AppearanceManager.getInstance(this).getFontSize());
                // Shown through Float.toString, so an amount of 2 appears as 2.0.
                amount.setText(Float.toString(material.getAmount()));
                amount.setInputType(InputType.TYPE_CLASS_NUMBER);
                amount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // An empty box counts as zero. The first ingredient in recipe whose name
                        // matches this row's material receives the value, and the list is not
                        // redrawn.
                        float newAmount = 0;
                        if (s != null && !s.toString().isEmpty()) {
                            newAmount = Float.parseFloat(s.toString());
                        }
                        for (Ingredient ingredient : recipe.getIngredients()) {
                            if (material.getName().equals(ingredient.getName())) {
                                ingredient.setAmount(newAmount);
                                break;
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                parent.addView(amount, param1);

                Note unit = new Note(this, Note.NoteType.ITEM);
                unit.setText(material.getUnit());
                unit.setTextSize(AppearanceManager.getInstance(this).getFontSize());
                unit.setTextColor(AppearanceManager.getInstance(this).resolveThemeAttribute(R.attr.colorSecondaryDark));
                unit.setGravity(Gravity.BOTTOM);
                parent.addView(unit, param2);
                LinearLayout spacer = new LinearLayout(this);
                spacer.setGravity(Gravity.CENTER);
                parent.addView(spacer, param4);
                // Holding the name schedules the removal task; releasing restores the row
                text.setOnTouchListener((view, motionEvent) -> {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            pressed = true;
                            amount.setVisibility(View.GONE);
                            unit.setVisibility(View.GONE);
                            text.setTextColor(AppearanceManager.getInstance(this).resolveThemeAttribute(R.attr.colorSecondary));
                            // Each press schedules a new task 200 ms ahead on the shared daemon
                            // timer and hands it the activity, the row and the material. Release
                            // only clears pressed and restores the row; the task is not cancelled
                            // here.
                            BUTTON_TIMER.schedule(new RemoveResourceTask(this, parent, material), 200);
                            break;
                        case MotionEvent.ACTION_UP:
                            pressed = false;
                            amount.setVisibility(View.VISIBLE);
                            unit.setVisibility(View.VISIBLE);
                            text.setTextColor(AppearanceManager.getInstance(this).resolveThemeAttribute(R.attr.colorSecondaryDark));
                    }
                    // Returning true consumes the press, so the later ACTION_UP is delivered to
                    // this listener.
                    return true;
                });
                ingredientsLayout.addView(parent);
            }
            addSectionHeader("");
        }
    }
    /**
     * Left empty, so this page shows no loading state.
     */
    @Override
    public void setLoading(boolean isLoading) {
    }

    /**
     * Opens the ingredient search, appends a new Ingredient copied field by field from the chosen
     * one, then redraws the list.
     */
    public void addSurovina(View view) {
        DialogFactory.getInstance(this).createIngredientSearchDialog(ingredient -> {
            recipe.getIngredients().add(new Ingredient(ingredient.getName(), ingredient.getLabel(), ingredient.getAmount(), ingredient.getUnit(), ingredient.getType()));
            refreshIngredients();
        });
    }

    /**
     * Asks for a category first. Saving happens inside the dialog's callback, with the entered
     * text as branch.
     */
    public void commitChanges(View view) {
        EditTextDialog dialog =DialogFactory.getInstance(this).createEditTextDialog(getString(R.string.add_to_category), branch -> {
            Map<String, Object> recipeData = new HashMap<>();
            recipeData.put("country", "own");
            // Time is stored as hours and minutes joined by a colon, in the same form setCookTime
            // shows.
            recipeData.put("time", recipe.getTime().getHours() + ":" + recipe.getTime().getMinutes());
            recipeData.put(AppearanceManager.getInstance(this).getLocalizedNameKey(), recipe.getLocalizedTitle());
            recipeData.put("obor", recipe.getCategory());
            recipeData.put("difficulty", recipe.getDifficulty());
            recipeData.put("uploaded_on", new Timestamp(new Date()));
            recipeData.put("grammage", recipe.getGrammage());
            recipeData.put("author", RecipeRepository.getInstance().getCurrentUser().getUid());

            Map<String, Object> ingredientMap = new HashMap<>();
            ArrayList<Map<String, Object>> customIngredients = new ArrayList<>();
            Map<String, Object> unitMap = new HashMap<>();

            for (Ingredient ingredient: recipe.getIngredients()) {
                // Ingredients with a null id or id "1" are stored in full under
                // custom_ingredients. All others are stored only as id to amount, with their ids
                // set to true in the contains_resource map.
                if (ingredient.getName() == null || ingredient.getName().equals("1")) {
                    Map<String, Object> custom = new HashMap<>();
                    custom.put("name", ingredient.getLabel());
                    custom.put("mnozstvi", ingredient.getAmount());
                    custom.put("jednotka", ingredient.getUnit());
                    custom.put("typ", ingredient.getType().getId());
                    customIngredients.add(custom);
                } else {
                    ingredientMap.put(ingredient.getName(), ingredient.getAmount());
                    unitMap.put(ingredient.getName(), true);
                }
            }

            recipeData.put("surovinyMap", ingredientMap);
            recipeData.put("contains_resource", unitMap);
            recipeData.put("custom_ingredients", customIngredients);
            Editable text = procedureText.getText();
            recipeSteps = new ArrayList<>();
            if (text != null) {
                // Example: "• Mix\n• Bake" loses its leading "• " and splits on bulletPrefix into
                // Mix and Bake. split reads bulletPrefix as a regular expression, and here it
                // holds no special characters.
                for (String step : text.toString().replaceFirst("• ", "").split(bulletPrefix)) {
                    Map<String, Object> stepMap = new HashMap<>();
                    stepMap.put("step", step);
                    stepMap.put("type", "simple");
                    recipeSteps.add(stepMap);
                }
            }

            recipeData.put("postup_" + AppearanceManager.getInstance(this).getLanguageCode(), recipeSteps);
            // Put after the earlier obor value, so the stored category is the text entered in the
            // dialog.
            recipeData.put("obor", branch);
            Task task;
            OnCompleteListener listener;

            // An empty title means the recipe has no document yet. add() creates one with a
            // generated id, which is then used for the image and the cached RecipeItem. Otherwise
            // the existing document is updated.
            if (recipe.getTitle() == null || recipe.getTitle().isEmpty()) {
                task = RecipeRepository.getDb().collection("recepty").add(recipeData);
                listener = document -> {
                    if (document.isSuccessful() && document.getResult() != null) {
                        // The new document id becomes the key for the uploaded image name and for
                        // the cached RecipeItem.
                        uploadImage(((DocumentReference) document.getResult()).getId());
                        RecipeRepository.getInstance().getRecipes().add(new RecipeItem(((DocumentReference) document.getResult()).getId(), recipe.getLocalizedTitle(), "own", branch));
                        finish();
                    }
                };
            } else {
                task = RecipeRepository.getDb().collection("recepty").document(recipe.getTitle()).update(recipeData);
                listener = document -> {
                    if (!document.isSuccessful()) return;
                    uploadImage(recipe.getTitle());
                    // Finds the cached entry by document id and updates its subtitle and note in
                    // place. finish() then closes this page, and openRecipe shows the saved
                    // recipe.
                    for (RecipeItem existing: RecipeRepository.getInstance().getRecipes()) {
                        if (existing.getTitle().equals(recipe.getTitle())) {
                            existing.setTitle(recipe.getTitle());
                            existing.setSubtitle(recipe.getLocalizedTitle());
                            existing.setNote(branch);
                            break;
                        }
                    }
                    finish();
                    LayoutManager.getInstance().openRecipe(recipe.getTitle(), 0);
                };
            }
            // Both branches share this call. A failed write leaves the page open.
            task.addOnCompleteListener(listener);
        });
        // Pre-fills the category dialog with the current category name when the recipe has one.
        if (recipe.getCategory() != null) {
            dialog.setEditTextText(recipe.getCategory().getName());
        }
    }

    /**
     * After confirmation, removes the document, the stored image file when a name is set, and the
     * cached entry, all keyed by document id. It calls super.onBackPressed() so this class's
     * throw-away confirmation is not shown as well.
     */
    public void deleteRecipe(View view) {
        DialogFactory.getInstance(this).createConfirmDialog(
                getString(R.string.delete_recipe_header),
                getString(R.string.delete_recipe_body),
                () -> {
                    RecipeRepository.getDb().collection("recepty").document(recipe.getTitle()).delete();
                    if (recipe.getImageUrl() != null && !recipe.getImageUrl().isEmpty()) {
                        FirebaseStorage.getInstance().getReference("recipes/" + recipe.getImageUrl()).delete();
                    }
                    RecipeRepository.getInstance().deleteRecipe(recipe.getTitle());
                    super.onBackPressed();
                });
    }

    public void doNothing(View view) {
    }

    /**
     * Passes the current download URI into the upload dialog. The URI it returns is shown in both
     * image views and kept in imageUri for the next commit.
     */
    public void loadDefaultImage(View view) {
        DialogFactory.getInstance(this).createUploadPhotoDialog(recipe.getImageUri(), uri -> {
            Glide.with(this).load(uri).into((ImageView) findViewById(R.id.create_image));
            Glide.with(this).load(uri).into((ImageView) findViewById(R.id.create_image_bg));
            imageUri = uri;
        });
    }

    /**
     * Handles request code 1888, which startCameraSource, startFileSource and
     * onRequestPermissionsResult all use. Any result other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1888) {
            Bitmap bitmap = null;
            // The camera intent returns a small bitmap in the data extra, while a picked file
            // comes back as a URI read through the content resolver. A read error is only logged
            // and leaves bitmap null.
            if (data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.invalid_file), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (bitmap != null) {
                // Recognized text replaces the whole procedure in the bullet form from
                // formatSteps, and the procedure watcher then runs on the new value.
                procedureText.setText(formatSteps(recognizeText(bitmap)));
            }
            Glide.with(this).load(bitmap).into((ImageView) findViewById(R.id.detail_image));
            Glide.with(this).load(bitmap).into((ImageView) findViewById(R.id.detail_image_bg));
        }
    }

    /**
     * Asks before discarding, and super.onBackPressed() runs only on confirmation.
     */
    @Override
    public void onBackPressed() {
        // When closeTopOverlay() closes an overlay, nothing else happens here.
        if (this.closeTopOverlay()) {
            return;
        }
        DialogFactory.getInstance(this).createConfirmDialog(
                getString(R.string.throw_away),
                getString(R.string.throw_away_body),
                () -> {
                    super.onBackPressed();
                });
    }
    
    /**
     * Click-handler form for layout buttons. It takes the same overlay and confirmation path.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * The theme is applied before setContentView, so the inflated layout uses it. The recipe id
     * comes from the recipe_id extra, and a missing extras bundle becomes an empty id, which
     * loadRecipe treats as a new recipe.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(AppearanceManager.getInstance(this).getThemeResId());
        setContentView(R.layout.act_create);
        setRootLayout(findViewById(R.id.create_parent));
        loadRecipe(getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("recipe_id"));
        if (AppearanceManager.getInstance(this).isLightMode()) {
            findViewById(R.id.create_top_bar).setBackgroundColor(android.graphics.Color.parseColor("#B3f7f7f7"));
            ((RealtimeBlurView) findViewById(R.id.create_top_bar_blur)).setOverlayColor(android.graphics.Color.parseColor("#B3f7f7f7"));
            findViewById(R.id.create_bottom_bar).setBackgroundColor(android.graphics.Color.parseColor("#B3f7f7f7"));
            ((RealtimeBlurView) findViewById(R.id.create_bottom_bar_blur)).setOverlayColor(android.graphics.Color.parseColor("#B3f7f7f7"));
        }
        // The box starts with one bullet and the cursor after it, at index 2.
        procedureText = findViewById(R.id.create_postup_text);
        procedureText.setText("• ");
        procedureText.setSelection(2);

        // Every new line of the procedure starts with a bullet, and the first bullet cannot be removed
        procedureText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // inserted is the text just typed or pasted. Example: Enter after "• Mix" gives s
                // = "• Mix\n", start 5, count 1, so post becomes "\n• ", the text becomes "•
                // Mix\n• " and the cursor goes to 5 + 0 + 3 = 8. setText runs this method again
                // with the whole text as inserted, and its first newline is already followed by
                // the prefix, so it stops there.
                String inserted = s.subSequence(start, count + start).toString();
                if (inserted.contains("\n")) {
                    if (!inserted.substring(inserted.indexOf("\n")).startsWith(bulletPrefix)) {
                        String pre = s.toString().substring(0, start);
                        String post = s.toString().substring(start).replaceFirst("\n", bulletPrefix);
                        procedureText.setText(pre + post);
                        procedureText.setSelection(pre.length() + post.indexOf(bulletPrefix) + 3);
                    }
                } else if (s.length() < 2) {
                    procedureText.setText("• ");
                    procedureText.setSelection(2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Tapping the header opens a name dialog pre-filled with the current title, which feeds
        // setTitle.
        findViewById(R.id.create_header_text).setOnClickListener(name -> {
            DialogFactory.getInstance(this).createEditTextDialog(getString(R.string.recipe_name), this::setTitle).setEditTextText(recipe.getLocalizedTitle());
        });

        findViewById(R.id.create_upload_procedure).setOnClickListener(upload -> DialogFactory.getInstance(this).showUploadDialog());
        findViewById(R.id.create_time).setOnClickListener(time -> {
            DialogFactory.getInstance(this).createCookTimeDialog(recipe.getTime(), this::setCookTime);
        });

        findViewById(R.id.create_grammary).setOnClickListener(grammary -> {
            // The number input type and Float.parseFloat of the entered text give the new
            // grammage, and the box starts with the current value.
            EditTextDialog dialog = DialogFactory.getInstance(this).createEditTextDialog(getString(R.string.grammage), grammageText -> setGrammage(Float.parseFloat(grammageText)));
            dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            dialog.setEditTextText(Float.toString(recipe.getGrammage()));
        });

        findViewById(R.id.create_difficulty).setOnClickListener(difficulty -> {
            Selector selector = new Selector(this);
            LinkedList<SelectorItem> items = new LinkedList<>();
            // Offers levels 1 to 5, each with the same label and value.
            for (int i = 1; i < 6; i++) {
                items.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
            }
            selector.setItems(items, recipe.getDifficulty() - 1);
            DifficultyDialog dialog = new DifficultyDialog(this, this, getString(R.string.difficulty), selector);
            dialog.setup();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 matches startCameraSource. Once the permission is granted, the capture
        // starts with code 1888, as it would have directly.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1888);
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void startCameraSource(View view) {
        // Without the camera permission the capture is started by onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        else
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1888);
    }

    /**
     * Opens a chooser for picking an image. The result arrives with the same code 1888 as the
     * camera, and onActivityResult reads it through getData().
     */
    public void startFileSource(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_from_photo)), 1888);
    }
}

/*
 * Shows one recipe for cooking. loadRecipe subscribes to the recipe's Firestore document, and its
 * first snapshot builds a CookingController, starts one catalogue fetch per ingredient, renders
 * the steps and tabs and fills the header texts. Every snapshot, including that first one,
 * refreshes the like, cooked and comment counters. Each fetch finishes on its own, and the one
 * that brings the ingredient list to the expected size calls setupControls, which builds the
 * ingredient and nutrition tabs and wires the portion field. onCreateView must run before
 * loadRecipe, because loading reads rootView and activity. The scroll touch listener, the app bar
 * offset listener and the scroll observer share the touching flag.
 */
package com.zenverel.appk.pages;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.components.PageableView;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.Comment;
import com.zenverel.appk.ingredients.CookingController;
import com.zenverel.appk.ingredients.HeaderStep;
import com.zenverel.appk.ingredients.Ingredient;
import com.zenverel.appk.ingredients.IngredientList;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.ingredients.NutrientValue;
import com.zenverel.appk.ingredients.StepItem;
import com.zenverel.appk.ingredients.TimerStep;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.github.mmin18.widget.RealtimeBlurView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Vaření */
public class CookingFragment extends Fragment {
    // Layout
    private ConstraintLayout rootView;
    /**
     * Hosting activity, cast in onCreateView and null before it; it supplies toasts, dialogs, the
     * loading flag and the in-progress recipe map.
     */
    public LayoutManager activity;

    /**
     * Assigned in loadRecipe only when the recipe has an ingredient map; addHeader,
     * showIngredients and showIngredientsByName all write into it.
     */
    private LinearLayout ingredientsPage;
    /**
     * Assigned in setupTabs, which runs in the same snapshot callback that starts the ingredient
     * fetches; showNutritions fills it.
     */
    private LinearLayout nutritionsPage;

    /**
     * Container for the step rows, found in onCreateView and cleared by each showSteps call.
     */
    private LinearLayout stepsPage;

    /**
     * Tab bodies that the two tab buttons switch between; exactly one of them is VISIBLE at a
     * time.
     */
    private LinearLayout ingredientsContent;
    private LinearLayout nutritionsContent;

    /**
     * Set by setRecipe or replaced by the first snapshot in loadRecipe; the ingredient callbacks
     * and the snapshot handler stop when it is null.
     */
    private CookingController recipe;

    /**
     * Y position of the last touch recorded by the scroll touch listener, compared on a move to
     * tell whether the finger went up.
     */
    private float lastTouchY;

    /**
     * Whether the current user id is in the document's liked and cooked arrays, recomputed on
     * every snapshot and flipped locally by the like click and markCooked.
     */
    private boolean liked;
    private boolean cooked;

    /**
     * Portion count read by getPortions; loadRecipe resets it to 4 and the portions watcher
     * overwrites it, falling back to 4 on unparsable text.
     */
    private float portions = 4;

    /**
     * Sizes of the liked and cooked arrays from the latest snapshot, adjusted by one on local
     * clicks until the next snapshot recomputes them.
     */
    private int likeCount = 0, cookedCount = 0;

    /**
     * Guards the one-time page build in the snapshot listener; loadRecipe sets it back to false so
     * a newly loaded recipe builds again.
     */
    private boolean loaded = false;

    /** The snapshot listener of the recipe shown now, removed when another loads or the page goes. */
    private ListenerRegistration recipeListener;

    /** The portions field's watcher, replaced each time the controls are set up. */
    private TextWatcher portionsWatcher;

    /**
     * True while the scroll touch listener treats a gesture as active; while set, the offset
     * listener does not force the collapse and the scroll observer does not nudge the view.
     */
    private boolean touching = false;

    /**
     * Zero means no step was handed in. Any positive value makes steps start enabled.
     */
    private int pendingStep = 0;

    /** Load a single ingredient from the ingredient catalogue */
    private void loadIngredient(String name, String grammage, int last) {
        // The catalogue document is looked up by the ingredient's key name; the result arrives
        // later on the listener below.
        RecipeRepository.getDb().collection("suroviny").document(name).get().addOnCompleteListener(task -> {
            // A result that arrives when no recipe is held is dropped without touching the list.
            if (this.recipe == null) return;

            Ingredient item;

            // On a failed fetch the ingredient is still added with only its name and grammage, and
            // it is marked unfinalized so the nutrition info dialog lists it.
            if (!task.isSuccessful()) {
                Toast.makeText(activity, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                item = new Ingredient(name, grammage);
                recipe.getIngredients().add(item);
                recipe.addUnfinalizedIngredient(item);
            } else {
                DocumentSnapshot doc = task.getResult();
                // Only a document that is non-null, exists and carries data builds a full
                // Ingredient from the catalogue.
                if (doc != null && doc.exists() && task.getResult() != null && task.getResult().getData() != null) {
                    item = new Ingredient(doc, grammage);
                    recipe.getIngredients().add(item);
                    // Any finalized value whose string form is not exactly "true" counts as
                    // unfinalized: a missing field or a stored "TRUE" lands in the unfinalized
                    // list, while a Boolean true does not.
                    Object finalized = doc.get("finalized");
                    if (finalized == null || !finalized.toString().equals("true"))
                        recipe.addUnfinalizedIngredient(item);
                } else {
                    // An ingredient missing from the catalogue is added plainly too, so the list
                    // still reaches last.
                    item = new Ingredient(name, grammage);
                    recipe.getIngredients().add(item);
                    recipe.addUnfinalizedIngredient(item);
                }
            }
            // Callbacks finish in any order, so whichever one brings the list up to last (the
            // ingredient map size plus the custom ingredients already in it) wires the controls. With three ingredients, only the third
            // result to arrive calls setupControls.
            if (this.recipe != null && this.recipe.getIngredients().size() == last)
                this.setupControls();
        });
    }

    /** Create a section header row for grouped nutrition/ingredient lists */
    private LinearLayout createHeader(String header) {
        // Builds a divider row without attaching it; the caller adds it where needed.
        LinearLayout layout = new LinearLayout(activity);
        String text = "";

        // A null header, or a name with no matching string resource (getIdentifier returns 0),
        // leaves the text empty, which is how showNutritions draws its closing divider. A group
        // key such as "proximates" shows the string resource of that name.
        int id;
        if (header != null && (id = this.getResources().getIdentifier(header, "string", "com.zenverel.appk")) != 0)
            text = getString(id);

        Note note = new Note(activity, Note.NoteType.HEADER);
        note.setBold(true);
        note.setSingleLine(true);
        note.setText(text);
        note.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        note.setTextColor(AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
        note.setTextSize(AppearanceManager.getInstance(activity).getFontSize() - 1);

        // Zero width with weight 5 lets the note fill the row, with a 10 dp gap above it.
        LinearLayout.LayoutParams nparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5);
        nparams.setMargins(0, AppearanceManager.dpToPx(10, activity), 0, 0);

        layout.addView(note, nparams);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundResource(R.drawable.divider);

        return layout;
    }

    /** Convenience wrapper — builds a header row and adds it directly to {@code ingredientsPage} */
    private void addHeader(String header) {
        // Same row as createHeader, but the text is used as given with no resource lookup, and the
        // row is appended to ingredientsPage straight away.
        LinearLayout layout = new LinearLayout(activity);

        Note note = new Note(activity, Note.NoteType.HEADER);
        note.setBold(true);
        note.setSingleLine(true);
        note.setText(header);
        note.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        note.setTextColor(AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
        note.setTextSize(AppearanceManager.getInstance(activity).getFontSize() - 1);

        LinearLayout.LayoutParams nparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5);
        nparams.setMargins(0, AppearanceManager.dpToPx(10, activity), 0, 0);

        layout.addView(note, nparams);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundResource(R.drawable.divider);

        // Needs ingredientsPage to have been assigned, which loadRecipe does before any ingredient
        // fetch starts.
        this.ingredientsPage.addView(layout);
    }

    /** Show the edit button if the current user owns this recipe */
    private void updateEditButton() {
        // The edit button shows only when the recipe has an author equal to the current user id; a
        // null author hides it.
        if (this.recipe.getAuthor() != null && this.recipe.getAuthor().equals(AppearanceManager.getInstance(activity).getUserId())) {
            this.rootView.findViewById(R.id.detail_edit).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.detail_edit).setOnClickListener(view -> {
                // The recipe title is sent as recipe_id, and the activity starts the editor with
                // request code 1.
                Intent i = new Intent(activity, CreatePage.class);
                i.putExtra("recipe_id", this.recipe.getTitle());
                this.activity.startActivityForResult(i, 1);
            });
        } else {
            this.rootView.findViewById(R.id.detail_edit).setVisibility(View.GONE);
        }
    }

    /** Wire up the ingredients / nutritions tab bar */
    private void setupTabs() {
        // Users for whom isChef is true get no banner; everyone else has the Mobile Ads SDK
        // initialised and a banner request loaded.
        AdView mAdView = this.rootView.findViewById(R.id.act_cooking_ad);

        if (RecipeRepository.getInstance().isChef()) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            MobileAds.initialize(activity, initializationStatus -> {});
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        Button ingredientBtn = this.rootView.findViewById(R.id.surovinylabel);
        Button nutritionsBtn = this.rootView.findViewById(R.id.nutritionsLabel);

        this.ingredientsContent = this.rootView.findViewById(R.id.suroviny_content);
        this.nutritionsContent = this.rootView.findViewById(R.id.nutritions_content);

        // The page always opens on the ingredients tab, with its button drawn selected and bold.
        this.ingredientsContent.setVisibility(View.VISIBLE);
        this.nutritionsContent.setVisibility(View.GONE);

        ingredientBtn.setBackgroundResource(R.drawable.detail_surnut_btn_selected);
        nutritionsBtn.setBackgroundResource(R.drawable.detail_surnut_btn);

        ingredientBtn.setTypeface(null, Typeface.BOLD);
        nutritionsBtn.setTypeface(null, Typeface.NORMAL);

        // Each tab button swaps the visibility, background and typeface of both tabs so their
        // states stay opposite.
        ingredientBtn.setOnClickListener(view -> {
            ingredientsContent.setVisibility(View.VISIBLE);
            nutritionsContent.setVisibility(View.GONE);

            ingredientBtn.setBackgroundResource(R.drawable.detail_surnut_btn_selected);
            nutritionsBtn.setBackgroundResource(R.drawable.detail_surnut_btn);

            ingredientBtn.setTypeface(null, Typeface.BOLD);
            nutritionsBtn.setTypeface(null, Typeface.NORMAL);
        });

        nutritionsBtn.setOnClickListener(view -> {
            ingredientsContent.setVisibility(View.GONE);
            nutritionsContent.setVisibility(View.VISIBLE);

            ingredientBtn.setBackgroundResource(R.drawable.detail_surnut_btn);
            nutritionsBtn.setBackgroundResource(R.drawable.detail_surnut_btn_selected);

            ingredientBtn.setTypeface(null, Typeface.NORMAL);
            nutritionsBtn.setTypeface(null, Typeface.BOLD);
        });

        // nutritionsPage becomes usable only from here on.
        this.nutritionsPage = this.rootView.findViewById(R.id.nutritions_page);

        // The save button opens the add-to-list dialog for the current recipe title.
        this.rootView.findViewById(R.id.detail_save_recipe).setOnClickListener(view ->
                DialogFactory.getInstance(activity).createAddToListDialog(recipe.getTitle()));
    }

    /** Set up cover photo display and the "Upload photo" button */
    private void setupPhotoUpload() {
        // Until a cover photo is loaded, the app logo fills both image views, circle-cropped in
        // the small one.
        Glide.with(activity)
                .load(R.drawable.logo)
                .apply(RequestOptions.circleCropTransform())
                .into((ImageView) this.rootView.findViewById(R.id.detail_image));

        Glide.with(activity)
                .load(R.drawable.logo)
                .into((ImageView) this.rootView.findViewById(R.id.detail_image_bg));

        // Tapping the cover runs a chain: a confirm dialog, then the photo-picker dialog, then the
        // upload of the picked file.
        View.OnClickListener onClickListener = view -> DialogFactory.getInstance(activity).createConfirmDialog(
                getString(R.string.bounty_up),
                getString(R.string.bounty_up_body),
                () -> DialogFactory.getInstance(activity).createUploadPhotoDialog(null, uri -> {
                    // The storage name is the title followed by the current time in milliseconds,
                    // so a title "Soup" at time 12345 gives "Soup12345" and repeated uploads get
                    // distinct names.
                    String storageName = recipe.getTitle() + new Date().getTime();

                    FirebaseStorage.getInstance().getReference("recipes/" + storageName).putFile(uri).addOnCompleteListener(uploadTask -> {
                        // The recipe document is changed only after an upload that succeeded and
                        // reported a metadata path.
                        if (uploadTask.isSuccessful() && uploadTask.getResult() != null && uploadTask.getResult().getMetadata() != null && uploadTask.getResult().getMetadata().getPath() != null) {
                            Map<String, Object> changes = new HashMap<>();
                            changes.put("awaiting_approval", true);
                            // arrayUnion appends the new name to images_to_approve while keeping
                            // entries already there and not adding it twice.
                            changes.put("images_to_approve", FieldValue.arrayUnion(storageName));

                            // The success dialog is shown right after the update call is issued;
                            // the update's own result is not observed.
                            RecipeRepository.getDb().collection("recepty").document(recipe.getTitle()).update(changes);

                            DialogFactory.getInstance(activity).createConfirmDialog(getString(R.string.done), getString(R.string.photo_upload_success), null);
                        }
                    });
                })
        );

        // Only the background image receives the upload click listener.
        this.rootView.findViewById(R.id.detail_image_bg).setOnClickListener(onClickListener);

        updateEditButton();
    }

    /** Populate the nutritions tab with recipe totals grouped by nutrient category */
    private void showNutritions() {
        // Cleared first so that each call of setupControls redraws the tab instead of appending to
        // it.
        this.nutritionsPage.removeAllViews();

        LinkedList<NutrientValue> totals = this.recipe.getTotals();

        // Collections.sort is stable, so nutrients within one group keep the order getTotals
        // returned; sections come out in the fixed order of the groups array below.
        Collections.sort(totals, (nv1, nv2) -> Collator.getInstance().compare(nv1.getGroup(), nv2.getGroup()));

        String[] groups = new String[]{"proximates", "lipids", "minerals", "vitamins"};

        for (String group : groups) {
            List<NutrientValue> filtered = new ArrayList<>();

            for (NutrientValue nv : totals) {
                // Nutrients of other groups are skipped, as are amounts that are not above zero,
                // which also covers NaN because !(NaN > 0) is true.
                if (!nv.getGroup().equals(group) || !(nv.getAmount() > 0)) continue;
                // When isChef is false, only energy_kcal, protein and carbs rows are kept.
                if (RecipeRepository.getInstance().isChef() || nv.getKey().equals("energy_kcal") || nv.getKey().equals("protein") || nv.getKey().equals("carbs")) {
                    filtered.add(nv);
                }
            }

            // A group left with no rows gets no header, so empty sections never appear.
            if (filtered.isEmpty()) continue;

            this.nutritionsPage.addView(createHeader(group));
            for (NutrientValue nv : filtered) {
                LinearLayout layout = PageableView.buildNutrientRow(nv, activity);
                // buildNutrientRow may return null; such rows are skipped.
                if (layout != null) this.nutritionsPage.addView(layout);
            }
            this.nutritionsPage.addView(createHeader(null));
        }

        // When isChef is false, one more row, built from a fixed NutrientValue with the key chef,
        // is appended after all sections.
        if (!RecipeRepository.getInstance().isChef())
            this.nutritionsPage.addView(PageableView.buildNutrientRow(
                    new NutrientValue("", "Want to see more? Find out about APPK Chef!", 1, "chef", ""), activity));
    }

    /** Populate the ingredients tab grouped by shopping category */
    private void showIngredients() {
        // Rebuilds the grouped view from scratch, so switching the sort order does not stack rows.
        this.ingredientsPage.removeAllViews();

        // Each group becomes a titled header, its shopping rows, and an empty-titled header that
        // acts as a closing divider.
        for (IngredientList group : RecipeRepository.getInstance().groupIngredients(this.recipe.getIngredients())) {
            addHeader(group.getTitle());
            for (Material m : group.getItems())
                this.ingredientsPage.addView(PageableView.buildShoppingRow(m, activity));
            addHeader("");
        }
    }

    /** Populate the ingredients tab sorted alphabetically by display name */
    private void showIngredientsByName() {
        this.ingredientsPage.removeAllViews();

        // Ingredients are copied into Material rows so they can go through the same row builder as
        // the grouped view.
        LinkedList<Material> mats = new LinkedList<>();
        for (Ingredient i : this.recipe.getIngredients())
            mats.add(new Material(i.getName(), i.getLabel(), i.getUnit(), i.getType(), i.getAmount()));

        // Collator compares labels in a locale-aware way, and the stable sort keeps the original
        // order for equal labels.
        Collections.sort(mats, (m1, m2) -> Collator.getInstance().compare(m1.getLabel(), m2.getLabel()));

        for (Material m : mats)
            this.ingredientsPage.addView(PageableView.buildShoppingRow(m, activity));
    }

    /**
     * Render all cooking steps, set up the start button and the cover image loading.
     */
    private void showSteps() {
        // Rebuilt from scratch on every call; each StepItem supplies its own views, which are
        // placed into a new row here.
        this.stepsPage.removeAllViews();

        for (StepItem step : this.recipe.getStepItems()) {
            LinearLayout.LayoutParams finalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout srlayout = new LinearLayout(this.activity);
            // The fixed 100 px height is replaced by finalParams, which are passed when the row is
            // added below.
            srlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
            srlayout.setOrientation(LinearLayout.HORIZONTAL);

            // Header steps get a 20 dp info icon and no padding; every other step gets 20 px of
            // bottom padding instead.
            if (step instanceof HeaderStep) {
                srlayout.setPadding(0, 0, 0, 0);
                ImageView img = new ImageView(this.activity);
                img.setImageResource(R.mipmap.info);
                img.setLayoutParams(new LinearLayout.LayoutParams(
                        AppearanceManager.dpToPx(20, this.activity),
                        AppearanceManager.dpToPx(20, this.activity)));
                srlayout.addView(img);
            } else {
                srlayout.setPadding(0, 0, 0, 20);
            }

            // The step's container keeps its natural width and the text takes the remaining width
            // through weight 1; timer steps append their timer view last.
            srlayout.addView(step.getContainer(), containerParams);
            srlayout.addView(step.getTextView(), textParams);
            if (step instanceof TimerStep)
                srlayout.addView(((TimerStep) step).getTimerContainer());

            this.stepsPage.addView(srlayout, finalParams);
        }

        // Once the steps are in place, the cooking page is opened and the loading state is
        // cleared.
        this.activity.openCookingPage(true);
        this.activity.setLoading(false);

        this.recipe.setStepsEnabled(this.pendingStep > 1);

        // Steps start already enabled when a step was handed in, or when the activity has
        // this recipe in progress. Otherwise the start button enables them from step 0.
        if (this.pendingStep > 0 || this.activity.getRecipesInProgress().containsKey(this.recipe.getTitle())) {
            this.recipe.setStepsEnabled(true);
            // The pending step index is passed as is, so it is 0 when the recipe was only found
            // among those in progress; a pending step of 3 enables steps and clicks step 3.
            this.recipe.onStepClicked(this.pendingStep);
        } else {
            this.recipe.setStepsEnabled(false);
        }

        // The start button is shown only while steps are disabled.
        if (this.recipe.isStepsEnabled()) {
            this.rootView.findViewById(R.id.act_cooking_start).setVisibility(View.GONE);
        } else {
            this.rootView.findViewById(R.id.act_cooking_start).setVisibility(View.VISIBLE);
            // Starting hides the button, enables steps and clicks step 0.
            this.rootView.findViewById(R.id.act_cooking_start).setOnClickListener(as -> {
                this.rootView.findViewById(R.id.act_cooking_start).setVisibility(View.GONE);
                this.recipe.setStepsEnabled(true);
                this.recipe.onStepClicked(0);
            });
        }

        // With an image name, its download URL is requested from the recipes folder in storage;
        // with no name, a failed request or any exception while loading, the logo and upload flow
        // from setupPhotoUpload is used instead.
        if (this.recipe.getImageUrl() != null && !this.recipe.getImageUrl().isEmpty()) {
            FirebaseStorage.getInstance().getReference().child("recipes/" + this.recipe.getImageUrl()).getDownloadUrl().addOnSuccessListener(uri -> {
                // The resolved URI is kept on the controller before the images load.
                this.recipe.setImageUri(uri);

                try {
                    Glide.with(activity)
                            .load(uri.toString())
                            .apply(RequestOptions.circleCropTransform())
                            .into((ImageView) this.rootView.findViewById(R.id.detail_image));

                    Glide.with(activity)
                            .load(uri.toString())
                            .into((ImageView) this.rootView.findViewById(R.id.detail_image_bg));

                    // Once a real photo is shown, tapping the background opens it in the photo
                    // dialog instead of starting an upload.
                    this.rootView.findViewById(R.id.detail_image_bg).setOnClickListener(view -> {
                        DialogFactory.getInstance(activity).newPhotoDialog(uri);
                    });
                } catch (Exception e) {
                    setupPhotoUpload();
                }
            }).addOnFailureListener(e -> setupPhotoUpload());
        } else {
            setupPhotoUpload();
        }

        int mMinHeight = AppearanceManager.getContentHeight(this.activity);
        // measure(0, 0) measures the parent with unspecified size, giving the height its content
        // needs.
        this.rootView.findViewById(R.id.cooking_main_parent).measure(0, 0);

        // When that height is below the available content height, the main layout gets a minimum
        // height of the content height minus 300 dp; with 2000 px available and a density of 3,
        // that minimum is 2000 - 900 = 1100 px.
        if (this.rootView.findViewById(R.id.cooking_main_parent).getMeasuredHeight() < mMinHeight)
            this.rootView.findViewById(R.id.cooking_main_layout).setMinimumHeight(mMinHeight - AppearanceManager.dpToPx(300, this.activity));

        updateEditButton();
    }

    /** Wire up the portion calculator input, sort-by toggle, and nutrition info dialog */
    private void setupControls() {
        // The count note starts hidden; it appears once the portions text changes, and tapping it
        // reruns this method.
        Note countNote = this.rootView.findViewById(R.id.count);
        countNote.setVisibility(View.INVISIBLE);
        countNote.setOnClickListener(null);

        EditText et = this.rootView.findViewById(R.id.set_porce);
        // The previous watcher is removed so repeated calls of this method never stack watchers on
        // the same field.
        if (portionsWatcher != null) et.removeTextChangedListener(portionsWatcher);
        portionsWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Text that fails to parse, such as "" or "abc", gives 4 portions, while "2.5"
                // gives 2.5.
                float f = 4;
                try { f = Float.parseFloat(charSequence.toString()); } catch (Exception ignored) {}

                portions = f;

                countNote.setVisibility(View.VISIBLE);
                // Tapping the note hides it, clears its listener, reapplies fullscreen and reruns
                // setupControls, which rebuilds the ingredient and nutrition views.
                countNote.setOnClickListener(view -> {
                    view.setVisibility(View.INVISIBLE);
                    view.setOnClickListener(null);
                    activity.applyFullscreen();
                    setupControls();
                });
            }

            @Override public void afterTextChanged(Editable editable) {}
        };
        et.addTextChangedListener(portionsWatcher);

        // Both views are built, and the grouped view ends up shown because showIngredients clears
        // the page and draws last.
        showIngredientsByName();
        showIngredients();

        Spinner s = this.rootView.findViewById(R.id.order_res_by);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> adapterView) {}

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner position 0 shows the grouped view and position 1 the by-name view; any
                // other position changes nothing.
                if (i == 0) showIngredients();
                else if (i == 1) showIngredientsByName();
            }
        });

        showNutritions();

        // The info button opens the overlay and its blur; the close button hides both again.
        this.rootView.findViewById(R.id.cooking_nutritions_info_btn).setOnClickListener(view -> {
            this.rootView.findViewById(R.id.cooking_nutritions_info_layout).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.cooking_nutritions_info_blur).setVisibility(View.VISIBLE);
            ((Note) this.rootView.findViewById(R.id.cooking_nutritions_info_msg)).setTextSize(AppearanceManager.getInstance(activity).getFontSize());

            this.rootView.findViewById(R.id.cooking_nutritions_info_close).setOnClickListener(as -> {
                this.rootView.findViewById(R.id.cooking_nutritions_info_layout).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.cooking_nutritions_info_blur).setVisibility(View.GONE);
            });

            LinearLayout mainLayout = this.rootView.findViewById(R.id.cooking_nutritions_info_list);

            // With no unfinalized ingredients, both the explanatory message and the list are
            // hidden.
            if (this.recipe.getUnfinalizedIngredients().isEmpty()) {
                this.rootView.findViewById(R.id.cooking_nutritions_info_list_msg).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.cooking_nutritions_info_list_parent).setVisibility(View.GONE);
            } else {
                this.rootView.findViewById(R.id.cooking_nutritions_info_list_parent).setVisibility(View.VISIBLE);
                // The list is cleared before filling, so opening the overlay again does not
                // duplicate entries.
                mainLayout.removeAllViews();

                for (Ingredient i : this.recipe.getUnfinalizedIngredients()) {
                    ((Note) this.rootView.findViewById(R.id.cooking_nutritions_info_list_msg)).setTextSize(AppearanceManager.getInstance(this.activity).getFontSize());
                    Note note = new Note(this.activity);
                    note.setBackgroundResource(R.drawable.divider);
                    note.setText(i.getLabel());
                    note.setTextSize(AppearanceManager.getInstance(this.activity).getFontSize());
                    note.setGravity(Gravity.CENTER_HORIZONTAL);
                    note.setNoteType(Note.NoteType.ITEM);
                    note.setTextColor(AppearanceManager.getInstance(this.activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
                    int dp5 = AppearanceManager.dpToPx(5, this.activity);
                    note.setPadding(dp5, dp5, dp5, dp5);
                    mainLayout.addView(note);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated without attaching it to the container, because the fragment
        // returns it to be attached.
        this.rootView = (ConstraintLayout) inflater.inflate(R.layout.act_cooking, container, false);
        this.stepsPage = this.rootView.findViewById(R.id.postup_page);
        this.activity = (LayoutManager) getActivity();

        // In light mode the app bar gets a light background at alpha 245, and the blur overlay
        // gets a matching tint.
        if (AppearanceManager.getInstance(this.activity).isLightMode()) {
            this.rootView.findViewById(R.id.cardInfo_appbar).setBackgroundColor(Color.parseColor("#f7f7f7"));
            this.rootView.findViewById(R.id.cardInfo_appbar).getBackground().setAlpha(245);
            ((RealtimeBlurView) this.rootView.findViewById(R.id.cooking_top_bar_blur)).setOverlayColor(Color.parseColor("#B3f7f7f7"));
        }

        AppBarLayout appBar = this.rootView.findViewById(R.id.cardInfo_appbar);
        NestedScrollView scroll = this.rootView.findViewById(R.id.cooking_scroll);

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // A zero offset with no finger down is the fully expanded state. It collapses the
                // bar at once (an animated collapse is restarted by every layout, which calls this
                // again with offset 0, so it never ends) and puts the background back to 245.
                if (!touching && verticalOffset == 0) {
                    appBar.setExpanded(false, false);
                    rootView.findViewById(R.id.cardInfo_appbar).getBackground().setAlpha(245);
                } else {
                    // The percentage collapsed uses int arithmetic before becoming a float; with
                    // an offset of -150 and a height of 300 it is 50, so header and blur get alpha
                    // 0.5 and the background gets 240 - 50 = 190, while an offset of -1 gives 100
                    // / 300 = 0.
                    float currentAlpha = Math.abs(verticalOffset) * 100 / appBar.getHeight();

                    rootView.findViewById(R.id.cooking_top_bar_header).setAlpha(currentAlpha / 100.F);
                    rootView.findViewById(R.id.cooking_top_bar_blur).setAlpha(currentAlpha / 100.F);
                    rootView.findViewById(R.id.cardInfo_appbar).getBackground().setAlpha(((int) (240 - currentAlpha)));
                }
            }
        });

        // Tracks gestures on the scroll view to decide when lifting the finger collapses the app
        // bar.
        this.rootView.findViewById(R.id.cooking_scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // A press records its y and marks a gesture as active.
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = motionEvent.getY();
                        touching = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // While a gesture is active, moves change nothing.
                        if (touching) break;

                        // An upward finger move near the top (scrollY below 50) marks the gesture
                        // active; any other move clears it.
                        if (lastTouchY > motionEvent.getY()) {
                            if (scroll.getScrollY() < 50) {
                                lastTouchY = motionEvent.getY();
                                touching = true;
                                break;
                            } else {
                                touching = false;
                                break;
                            }
                        }

                        touching = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Releasing an active gesture clears the flag and collapses the app bar
                        // with animation.
                        if (touching) {
                            touching = false;
                            appBar.setExpanded(false, true);
                        }
                        break;
                }
                // Returning false leaves the events to the scroll view, so normal scrolling still
                // works.
                return false;
            }
        });

        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            // Previous Y position of the scroll view within its parent, kept by this listener
            // alone; it is not the scroll offset.
            float lastY = 0;
            @Override
            public void onScrollChanged() {
                // When no gesture is active, the view has moved down since the last call and
                // scrollY is below 50, the content is nudged down by 5 px.
                if (!touching && lastY < scroll.getY() && scroll.getScrollY() < 50)
                    scroll.smoothScrollBy(0, 5);

                lastY = scroll.getY();
            }
        });

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Removing the snapshot listener stops recipe updates from reaching a fragment that is
        // gone.
        if (recipeListener != null) recipeListener.remove();
        super.onDestroy();
    }

    /** Store the prepared recipe object */
    public void setRecipe(CookingController controller) {
        // Only stores the controller; no view is updated, and the first snapshot in loadRecipe
        // replaces it.
        recipe = controller;
    }

    /**
     * Load the recipe from Firestore and set up the full page:
     * ingredients, steps, nutritions, and social stats.
     * The listener is re-invoked for live updates (likes / cooked / comments).
     */
    public void loadRecipe(String recipeId) {
        // Reset so the next snapshot rebuilds the page and the portion count starts again at 4.
        this.loaded = false;
        this.portions = 4;

        // Removing any earlier listener stops snapshots of a previously shown recipe from updating
        // this page.
        if (recipeListener != null) recipeListener.remove();
        // The listener fires once with the current document and again on every change to it.
        recipeListener = RecipeRepository.getDb().collection("recepty").document(recipeId).addSnapshotListener((doc, e) -> {
            // An error, a null snapshot or a failed doc.exists() check stops loading and shows the
            // not-connected dialog. Nothing below runs for that snapshot.
            if (doc == null || !doc.exists() || e != null) {
                activity.setLoading(false);
                DialogFactory.getInstance(activity).createConfirmDialog(activity.getString(R.string.not_connected), activity.getString(R.string.not_connected_body), null);
                return;
            }

            // Only the first valid snapshot builds the page; later ones just refresh the social
            // counters below.
            if (!this.loaded) {
                this.recipe = new CookingController(doc, activity);

                // Without an ingredient map no catalogue fetch starts, so setupControls, and with
                // it the ingredient and nutrition tabs, is not reached for this recipe.
                if (!recipe.getIngredientMap().isEmpty()) {
                    this.rootView.findViewById(R.id.detail_surnut_parent).setVisibility(View.VISIBLE);
                    this.rootView.findViewById(R.id.surovinylabel).setVisibility(View.VISIBLE);
                    this.rootView.findViewById(R.id.nutritionsLabel).setVisibility(View.VISIBLE);

                    this.ingredientsPage = this.rootView.findViewById(R.id.suroviny_page);

                    // With 2 custom ingredients already present and 3 entries in the map, last is
                    // 5, and the fifth completed callback sets up the controls.
                    int last = this.recipe.getIngredients().size() + this.recipe.getIngredientMap().size();
                    for (Map.Entry<String, Object> set : this.recipe.getIngredientMap().entrySet())
                        loadIngredient(set.getKey(), set.getValue().toString(), last);
                } else {
                    this.rootView.findViewById(R.id.detail_surnut_parent).setVisibility(View.GONE);
                }

                // showSteps runs before setupTabs, and both run before any ingredient callback can
                // fire.
                showSteps();
                setupTabs();

                ((TextView) this.rootView.findViewById(R.id.detail_header)).setText(this.recipe.getLocalizedTitle());
                ((TextView) this.rootView.findViewById(R.id.detail_time)).setText(this.recipe.getTime().formatText(activity));
                ((TextView) this.rootView.findViewById(R.id.detail_diff)).setText(getString(R.string.x_difficulty, this.recipe.getDifficulty()));
                ((TextView) this.rootView.findViewById(R.id.detail_grammary)).setText(getString(R.string.x_per_portion, Integer.toString(Math.round(this.recipe.getGrammage()))));

                // Set only after the title, time, difficulty and per-portion grammage texts are
                // filled, so these are written once per load.
                this.loaded = true;
            }

            // Later snapshots can arrive with no controller held, and then nothing below runs.
            if (recipe == null) return;

            LinearLayout like = this.rootView.findViewById(R.id.detail_like_btn);
            ImageView likeImg = this.rootView.findViewById(R.id.detail_like_img);
            TextView likeText = this.rootView.findViewById(R.id.detail_like_msg);
            // A missing liked array counts as empty, giving a count of 0 and not liked.
            ArrayList<String> likers = (ArrayList<String>) doc.get("liked");
            if (likers == null) likers = new ArrayList<>();

            try { likeCount = likers.size(); } catch (Exception e1) { e1.printStackTrace(); }
            try { liked = likers.contains(AppearanceManager.getInstance(activity).getUserId()); } catch (Exception e1) { liked = false; e1.printStackTrace(); }

            String likeString;
            if (liked) {
                likeImg.setImageResource(R.mipmap.done);
                likeString = this.getResources().getString(R.string.Liked, likeCount);
            } else {
                likeImg.setImageResource(R.mipmap.like);
                likeString = this.getResources().getString(R.string.Like, likeCount);
            }
            likeText.setText(likeString);

            // A like click flips the local state, tells the repository to like or unlike, and
            // moves the count by one; the next snapshot then recomputes both from the document.
            like.setOnClickListener(view -> {
                String likeText1;
                if (!liked) {
                    liked = true;
                    RecipeRepository.getInstance().addLikedRecipe(recipe.getTitle());
                    likeImg.setImageResource(R.mipmap.done);
                    likeCount++;
                    likeText1 = this.getResources().getString(R.string.Liked, likeCount);
                } else {
                    liked = false;
                    RecipeRepository.getInstance().unlikeRecipe(recipe.getTitle());
                    likeImg.setImageResource(R.mipmap.like);
                    likeCount--;
                    likeText1 = this.getResources().getString(R.string.Like, likeCount);
                }
                likeText.setText(likeText1);
            });

            ImageView cookedImg = this.rootView.findViewById(R.id.detail_cooked_img);
            TextView cookedtext = this.rootView.findViewById(R.id.detail_cooked_msg);
            // The cooked array is read the same way; it has no click handler here, and markCooked
            // changes it locally.
            ArrayList<String> cookers = (ArrayList<String>) doc.get("cooked");
            if (cookers == null) cookers = new ArrayList<>();

            try { cookedCount = cookers.size(); } catch (Exception e1) { e1.printStackTrace(); }
            try { cooked = cookers.contains(AppearanceManager.getInstance(activity).getUserId()); } catch (Exception e1) { cooked = false; }

            String cookedString;
            if (cooked) {
                cookedString = this.getResources().getString(R.string.cooked, cookedCount);
                cookedImg.setImageResource(R.mipmap.done);
            } else {
                cookedString = this.getResources().getString(R.string.not_cooked, cookedCount);
                cookedImg.setImageResource(R.mipmap.diff);
            }
            cookedtext.setText(cookedString);

            LinearLayout commentsBtn = this.rootView.findViewById(R.id.detail_comments_btn);
            TextView commentsMsg = this.rootView.findViewById(R.id.detail_comments_msg);
            ArrayList<Map<String, Object>> comments = (ArrayList<Map<String, Object>>) doc.get("comments");
            if (comments == null) comments = new ArrayList<>();

            LinkedList<Comment> commentsList = new LinkedList<>();
            // One malformed entry ends the loop at that point; comments parsed before it are kept
            // and shown.
            try {
                for (Map<String, Object> c : comments) commentsList.add(new Comment(c));
            } catch (Exception e3) { e3.printStackTrace(); }

            // The count shown is the number of comments that parsed, not the raw array size.
            commentsMsg.setText(this.getResources().getString(R.string.Comments, commentsList.size()));

            // The dialog gets the list built from this snapshot; each snapshot sets a new listener
            // with a fresh list.
            commentsBtn.setOnClickListener(v -> DialogFactory.getInstance(this.activity).createCommentsDialog(recipe.getTitle(), commentsList));

        });
    }

    /** Step index handed to the recipe's steps when the page is set up */
    public void setPendingStep(int step) { this.pendingStep = step; }

    /**
     * Null until setRecipe is called or the first snapshot arrives.
     */
    public CookingController getRecipe() { return recipe; }

    /**
     * Last value from the portions field, or 4 after a load or unparsable input.
     */
    public float getPortions() { return portions; }

    /** Logs that a user has cooked this recipe and refreshes the cooked-count label */
    public void markCooked() {
        // A recipe the controller reports as already cooked is left unchanged.
        if (this.recipe.isAlreadyCooked()) return;

        ImageView cookedImg = this.rootView.findViewById(R.id.detail_cooked_img);
        TextView cookedtext = this.rootView.findViewById(R.id.detail_cooked_msg);

        if (!recipe.isAlreadyCooked()) {
            RecipeRepository.getInstance().addCookedRecipe(recipe.getTitle());
            // The count grows only when the latest snapshot did not already list the user as a
            // cook, so a repeat call does not add one twice.
            if (!this.cooked) cookedCount++;
            this.cooked = true;
            cookedImg.setImageResource(R.mipmap.done);
            cookedtext.setText(this.getResources().getString(R.string.cooked, cookedCount));
        }
    }
}

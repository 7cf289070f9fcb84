/*
 * Lists the recipes the LayoutManager has in progress so the user can switch between them.
 * populate() rebuilds one row per in-progress entry from RecipeRepository. A row whose cached
 * subtitle is empty gets its name filled in later from Firestore. Tapping a row opens that recipe
 * in the LayoutManager and closes the dialog. The recipe already open is shown bold and cannot be
 * tapped.
 */
package com.zenverel.appk.dialogs;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.OnCompleteListener;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Map;

public class RecipePickerDialog extends BaseDialog {
    private BaseActivity activity;
    protected RecipePickerDialog(BaseActivity context)
    {
        super(context, context.getString(R.string.select_recipe));
        this.activity = context;
        iconRes = R.mipmap.pan;
        LinearLayout body = (LinearLayout) inflate(this.activity, R.layout.modal_recipes_in_progress, null);
        setDialogContent(body);
        setup();
    }

    @Override
    public void populate()
    {
        ((LinearLayout)findViewById(R.id.recipe_picker_body)).removeAllViews();
        LayoutManager layout = LayoutManager.getInstance();
        // The body was cleared just before, so a repeated populate() never duplicates rows;
        // without a LayoutManager the picker stays empty.
        if(layout == null)
            return;
        // Each key identifies a recipe, and its value is handed unchanged to openRecipe when the
        // row is tapped.
        for(Map.Entry<String, Integer> recipe: layout.getRecipesInProgress().entrySet())
        {
            RecipeItem src = RecipeRepository.getInstance().findRecipe(recipe.getKey());
            Note recipeDisplay = new Note(activity, Note.NoteType.ITEM);
            recipeDisplay.setText(src.getSubtitle());
            recipeDisplay.setTextColor(AppearanceManager.getInstance(layout).resolveThemeAttribute(R.attr.colorSecondaryDark));
            recipeDisplay.setTextSize(AppearanceManager.getInstance(layout).getFontSize() + 2);
            recipeDisplay.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            recipeDisplay.setSingleLine(true);
            recipeDisplay.setEllipsize(TextUtils.TruncateAt.END);
            recipeDisplay.setPadding(0, 40,0, 0);
            recipeDisplay.setBackgroundResource(R.drawable.divider);
            // The Firestore callback sets the text after the dialog is built, reading the field
            // named by the localized name key; on failure or a missing field the row stays blank.
            if(src.getSubtitle().isEmpty()) {
                RecipeRepository.getDb().collection("recepty").document(recipe.getKey()).get().addOnCompleteListener((OnCompleteListener<DocumentSnapshot>) task -> {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().get(AppearanceManager.getInstance(layout).getLocalizedNameKey()) != null) {
                        Object nameResult = task.getResult().get(AppearanceManager.getInstance(layout).getLocalizedNameKey());
                        recipeDisplay.setText(nameResult == null ? "" : nameResult.toString());
                    }
                });
            }
            // The open recipe is recognised by its title equalling this entry's key.
            if(layout.isRecipeOpen() && (layout.getDetailPage() != null) && (layout.getDetailPage().getRecipe() != null) && layout.getDetailPage().getRecipe().getTitle().equals(recipe.getKey())) {
                recipeDisplay.setBold(true);
            }
            else {
                recipeDisplay.setOnClickListener(v -> {
                    layout.openRecipe(recipe.getKey(), recipe.getValue());
                    close();
                });
            }
            ((LinearLayout)findViewById(R.id.recipe_picker_body)).addView(recipeDisplay);
        }
    }
}

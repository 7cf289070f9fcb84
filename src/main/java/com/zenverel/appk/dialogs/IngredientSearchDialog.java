/*
 * Builds a Firestore query on the suroviny collection from the search text and the chosen
 * category. It passes the query to ConnectionTimeoutTimer with a limit of 10 and lists each
 * returned document as a tappable Note. populate fills the category selector with an all entry
 * plus the repository types. It also wires the search button, which clears old results, shows the
 * results header and calls searchIngredients with the selected category. The constructor's
 * callback is handed to whichever follow-up dialog opens, so both the existing and the custom path
 * end at the same listener.
 */
package com.zenverel.appk.dialogs;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.components.ConnectionTimeoutTimer;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.pages.SearchFragment;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.LinkedList;

/**
 * Searches stored ingredients by name prefix and category. Tapping a result opens
 * createExistingIngredientDialog for it. The submit button switches to entering a custom item.
 */
public class IngredientSearchDialog extends BaseDialog
{
    private BaseActivity activity;
    /**
     * Listener given to DialogFactory for both the existing-ingredient and the new-ingredient
     * dialog.
     */
    private IngredientListener callback;


    @FunctionalInterface
    public interface IngredientListener
    {
        void onIngredientSelected(Material ingredient);
    }

    protected IngredientSearchDialog(BaseActivity activity, IngredientListener callback)
    {
        super(activity, activity.getString(R.string.add_item));

        this.activity = activity;
        this.callback = callback;

        iconRes = R.mipmap.create;

        ConstraintLayout content =
                (ConstraintLayout) ViewGroup.inflate(activity, R.layout.modal_find_surovina, null);

        onSubmit = () ->
                DialogFactory.getInstance(activity).createNewIngredientDialog(callback);

        getSubmitBtn().setText(activity.getString(R.string.custom_item));

        setDialogContent(content);

        adjustLayout();

        setup();

    }

    public void searchIngredients(String category)
    {
        Query ingredientQuery =
                RecipeRepository.getDb()
                        .collection("suroviny");

        EditText searchInput = findViewById(R.id.tabs_add_polozka_search);
        String searchText = searchInput.getText().toString();

        // With empty search text the name filter is skipped, so only the category and the limit
        // narrow the results.
        if(!searchText.isEmpty())
        {
            // The text is normalised to a capital first letter and a lower-case rest, so "mILK"
            // becomes "Milk". Firestore string comparison is case-sensitive, so only names stored
            // in that form fall in the range.
            searchText =
                    searchText.substring(0, 1).toUpperCase() +
                            searchText.substring(1).toLowerCase();

            // upperBound is searchText with its last character raised by one code point. For
            // example, "Mil" gives "Mi" + "m" = "Mim", so the pair brackets every name starting
            // with "Mil".
            String upperBound =
                    searchText.substring(0, searchText.length() - 1);

            // The code point of the one-character tail is taken; for "Mil" it is 108, and adding 1
            // gives 109, which is "m".
            int unicode = searchText.substring(searchText.length() - 1).codePointAt(0);

            // the last character bumped by one
            String next =
                    SearchFragment.fromCodePoints(new int[]{ unicode + 1 });

            upperBound += next;

            // Both bounds use the localized name field, so a result's name in the current language
            // lies at or above searchText and below upperBound.
            ingredientQuery =
                    ingredientQuery
                            .whereGreaterThanOrEqualTo(AppearanceManager
                                    .getInstance(activity).
                                    getLocalizedNameKey(), searchText)
                            .whereLessThan(AppearanceManager
                                    .getInstance(activity)
                                    .getLocalizedNameKey(), upperBound);
        }

        LinearLayout resultSlot = findViewById(R.id.tabs_add_surovina_results);
        resultSlot.removeAllViews();

        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noteParams.setMargins(0, 10, 0, 10);

        // A null or empty category, or "all", means no category filter; any other value must equal
        // the document's typ field.
        if(category != null && !category.isEmpty() && !category.equals("all"))
        {
            ingredientQuery = ingredientQuery.whereEqualTo("typ", category);
        }

        // ConnectionTimeoutTimer receives the query, limited to 10 documents, together with the
        // handler that renders a snapshot.
        ConnectionTimeoutTimer searchTimer =
                new ConnectionTimeoutTimer(
                        LayoutManager.getInstance(),
                        ingredientQuery.limit(10L),

                        (snapshot) ->
                        {
                            // A null or empty snapshot adds nothing, so the list cleared earlier
                            // stays empty and no message is shown.
                            if(snapshot != null && !snapshot.isEmpty())
                            {
                                for (DocumentSnapshot result : snapshot.getDocuments())
                                {
                                    TextView note =
                                            new Note(activity, Note.NoteType.ITEM);

                                    // The shown name is read from the same localized field the
                                    // query filtered on.
                                    note.setText(result.getString(
                                            AppearanceManager
                                                    .getInstance(activity)
                                                    .getLocalizedNameKey()));

                                    note.setTextColor(
                                            AppearanceManager
                                                    .getInstance(activity)
                                                    .resolveThemeAttribute(R.attr.colorSecondaryDark));

                                    // Result text is the helper's font size plus 2.
                                    note.setTextSize(
                                            LayoutManager
                                                    .getInstance()
                                                    .getServiceHelper()
                                                    .getFontSize() + 2);

                                    note.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                                    note.setSingleLine(true);
                                    note.setEllipsize(TextUtils.TruncateAt.END);

                                    note.setPadding(0, 40,0, 0);
                                    note.setBackgroundResource(R.drawable.divider);

                                    // Each tap converts its own document with createMaterial at
                                    // that moment and opens the amount dialog for it.
                                    note.setOnClickListener(clicked ->
                                    {
                                        DialogFactory.getInstance(activity).createExistingIngredientDialog(
                                                RecipeRepository.getInstance().createMaterial(result), callback);
                                    });

                                    resultSlot.addView(note);
                                }
                            }
                });

    }

    @Override
    protected void populate()
    {
        LinkedList<SelectorItem> types;

        LinearLayout resultSlot = findViewById(R.id.tabs_add_surovina_results);
        Selector category = findViewById(R.id.tabs_existing_category);

        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noteParams.setMargins(0, 10, 0, 10);

        // A search runs only when this button is pressed, not as the text changes.
        findViewById(R.id.tabs_find_resource_btn).setOnClickListener(clicked ->
        {
            if(resultSlot.getChildCount() > 0)
            {
                resultSlot.removeAllViews();
            }

            findViewById(R.id.tabs_add_surovina_results_header).setVisibility(View.VISIBLE);

            searchIngredients(category.getSelectedValue());
        });

        types = new LinkedList<>();

        // The "all" value is the one searchIngredients treats as no category filter; it is placed
        // ahead of the repository types.
        types.add(new SelectorItem(activity.getString(R.string.all_raw), "all"));

        types.addAll(RecipeRepository.getInstance().getTypes());

        category.setItems(types, 0);
    }
}

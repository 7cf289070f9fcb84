/*
 * Shows the saved recipe lists with their recipe counts and lets the user add or delete lists.
 * refreshListsView rebuilds the list view from RecipeRepository summaries. It runs in the
 * constructor, again through setup()'s populate(), and on every change of the repository's list
 * LiveData while the dialog is attached. Adding goes through a name prompt, and deleting goes
 * through a confirmation AlertDialog.
 */
package com.zenverel.appk.dialogs;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.ingredients.RecipeList;
import com.zenverel.appk.ingredients.NamedEntry;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;

import java.util.LinkedList;
import java.util.Locale;

public class ManageListsDialog extends BaseDialog {
    @FunctionalInterface
    public interface OnListAddedListener {
        void accept(String name);
    }

    private BaseActivity activity;
    private OnListAddedListener listener;
    /**
     * Kept in a field so the same observer instance can be removed on detach; it ignores the
     * delivered value and rereads the summaries.
     */
    private Observer<LinkedList<RecipeList>> listsObserver = it -> refreshListsView();

    protected ManageListsDialog(BaseActivity context, OnListAddedListener listener) {
        super(context, context.getString(R.string.manage_lists));
        this.activity = context;
        this.listener = listener;
        iconRes = R.mipmap.add;
        LinearLayout body = (LinearLayout) inflate(this.activity, R.layout.modal_manage_lists, null);
        setDialogContent(body);
        refreshListsView();
        // With the activity as lifecycle owner, updates arrive only while the activity is at least
        // started, and the observer is dropped at the latest when the activity is destroyed.
        RecipeRepository.getInstance().getRecipeListLiveData().observe(this.activity, listsObserver);
        // Assigned before setup() so bindViews shows the submit button, which is relabelled with
        // the add string right after.
        onSubmit = this::onAddClicked;
        setup();
        getSubmitBtn().setText(context.getString(R.string.add));
    }

    private void refreshListsView()
    {
        LinearLayout listsView = (LinearLayout) findViewById(R.id.tabs_manage_recipes_lists_view);
        // Every refresh starts from an empty container, so repeated calls never duplicate rows.
        listsView.removeAllViews();

        // Zero width with weight 1 splits each row into three equal columns: name, count and
        // remove.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Only the name column gets the 10 px top and bottom margins; count and remove share
        // countParams.
        listParams.setMargins(0,10,0, 10);
        if(!RecipeRepository.getInstance().getRecipeListSummaries().isEmpty()) {
            for (NamedEntry list : RecipeRepository.getInstance().getRecipeListSummaries()) {
                LinearLayout item = new LinearLayout(activity);
                Note nameDisplay = new Note(activity);
                nameDisplay.setText(list.getName());
                nameDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
                nameDisplay.setBold(true);
                nameDisplay.setTextSize(AppearanceManager.getInstance(activity).getFontSize() + 3);
                TextView countDisplay = new Note(activity);
                countDisplay.setText(String.format(Locale.getDefault(), "%d", list.getCount()));
                countDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
                countDisplay.setTextSize(AppearanceManager.getInstance(activity).getFontSize() + 3);
                TextView deleteList = new Note(activity);
                deleteList.setText(R.string.remove);
                deleteList.setGravity(Gravity.CENTER_HORIZONTAL);
                deleteList.setTextSize(AppearanceManager.getInstance(activity).getFontSize() + 3);
                // Removal waits for confirmation, and the row is not removed directly; the view
                // changes only through listsObserver when the repository's LiveData changes.
                deleteList.setOnClickListener(v -> {
                    AlertDialog alert = new AlertDialog(activity, activity.getString(R.string.manage_lists), activity.getString(R.string.delete_list_warning), () -> {
                        RecipeRepository.getInstance().removeRecipeList(list.getName());
                    });
                    alert.setIconId(R.mipmap.remove);
                });

                item.addView(nameDisplay, listParams);
                item.addView(countDisplay, countParams);
                item.addView(deleteList, countParams);
                listsView.addView(item);
            }
        }
        else
        {
            // With no lists, an italic placeholder in the secondary theme colour stands in for the
            // rows.
            TextView noListsDisplay = new TextView(activity);
            noListsDisplay.setTextSize(AppearanceManager.getInstance(activity).getFontSize());
            noListsDisplay.setGravity(Gravity.CENTER);
            noListsDisplay.setText(getResources().getString(R.string.no_lists));
            noListsDisplay.setTypeface(null, Typeface.ITALIC);
            noListsDisplay.setTextColor(AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
            listsView.addView(noListsDisplay);
        }
    }

    @Override
    protected void populate() {
        refreshListsView();
    }

    // A closed dialog stops following the lists, so it is not kept and rebuilt until the activity ends.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        RecipeRepository.getInstance().getRecipeListLiveData().removeObserver(listsObserver);
    }

    public void onAddClicked()
    {
        // After the repository stores the new list, the listener hears its name and the view is
        // refreshed at once instead of waiting for the observer.
        EditTextDialog nameDialog = DialogFactory.getInstance(activity).createEditTextDialog(activity.getString(R.string.manage_lists_add), (listName) -> {
            RecipeRepository.getInstance().addRecipeList(listName);
            if(listener != null)
                listener.accept(listName);
            refreshListsView();
        });
        nameDialog.setIcon(R.mipmap.add);
    }
}

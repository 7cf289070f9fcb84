/*
 * Shows the saved shopping ingredients grouped by category, with a category selector to narrow
 * them and buttons to add an ingredient or clear the list. onCreateView inflates the layout and
 * takes the host activity as a LayoutManager. setupListeners must run after that, since it looks
 * up views in rootView and subscribes to the repository's ingredient LiveData. Every data change
 * and every selector change ends in showResources, which redraws the pageable list from
 * RecipeRepository.groupIngredientsByCategory.
 */
package com.zenverel.appk.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.components.PageableView;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.dialogs.OptionsDialog;
import com.zenverel.appk.ingredients.IngredientList;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.services.RecipeRepository;

import java.util.ArrayList;
import java.util.LinkedList;

public class CartFragment extends Fragment {

    private LinearLayout rootView;
    /**
     * Set in onCreateView by casting the activity, so a host that is not a LayoutManager throws
     * ClassCastException there; it is also the lifecycle owner of the LiveData observer.
     */
    public LayoutManager host;
    private PageableView savedResources;

    /**
     * Looks up and reinitializes the pageable view on every call before filling it. A null or
     * empty list shows the empty state labelled with the filter text; otherwise the groups are
     * shown as a shopping list.
     */
    private void showResources(LinkedList<IngredientList> items, String filter) {

        savedResources = rootView.findViewById(R.id.tab_saved_resources);
        savedResources.initialize(true, host);

        if (items == null || items.isEmpty()) {
            savedResources.setEmptyContent(filter);
        } else {
            savedResources.showShoppingList(items, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (LinearLayout) inflater.inflate(R.layout.act_cart, container, false);
        host = (LayoutManager) getActivity();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private Selector filterSpinner;

    public void setupListeners() {

        savedResources = rootView.findViewById(R.id.tab_saved_resources);
        filterSpinner = rootView.findViewById(R.id.tabs_filter_spinner);

        rootView.findViewById(R.id.tabs_add_surovina_btn).setOnClickListener(v -> DialogFactory.getInstance(host).createIngredientSearchDialog(null));
        // The options are rebuilt on each tap. Clearing everything is always offered, and clearing
        // checked items is offered only when at least one Material is selected at the moment of
        // the tap.
        rootView.findViewById(R.id.cart_clear_list_btn).setOnClickListener(v -> {

            LinkedList<OptionsDialog.OptionItem> options = new LinkedList<>();
            options.add(new OptionsDialog.OptionItem(getString(R.string.clear_all_ingredients), v2 -> DialogFactory.getInstance(host).createConfirmDialog(getString(R.string.clear_header), getString(R.string.clear_body), () -> RecipeRepository.getInstance().removeAllIngredients())));

            // With no LiveData or no value yet, the dialog offers only the clear-all option.
            if (RecipeRepository.getInstance().getIngredientsLiveData() != null && RecipeRepository.getInstance().getIngredientsLiveData().getValue() != null) {

                boolean someIngrChecked = false;
                for (Material mat : RecipeRepository.getInstance().getIngredientsLiveData().getValue()) {
                    if (mat.isSelected()) {
                        someIngrChecked = true;
                        break;
                    }
                }

                if (someIngrChecked) {
                    options.add(new OptionsDialog.OptionItem(getString(R.string.clear_checked_ingredients), v2 -> DialogFactory.getInstance(host).createConfirmDialog(getString(R.string.clear_header), getString(R.string.clear_body), () -> {

                        // Checked again when the user confirms, since the list can change between
                        // opening the dialog and confirming.
                        if (RecipeRepository.getInstance().getIngredientsLiveData() != null && RecipeRepository.getInstance().getIngredientsLiveData().getValue() != null) {

                            // Selected items are gathered first and removed afterwards, so the
                            // loop over the LiveData value does not walk a list that
                            // removeIngredient may change.
                            ArrayList<Material> deleteList = new ArrayList<>();

                            for (Material mat : RecipeRepository.getInstance().getIngredientsLiveData().getValue()) {
                                if (mat.isSelected()) {
                                    deleteList.add(mat);
                                }
                            }

                            for (Material mat : deleteList) {
                                RecipeRepository.getInstance().removeIngredient(mat);
                            }
                        }
                    })));

                    host.findViewById(R.id.cart_clear_list_btn).setVisibility(View.VISIBLE);

                }

            }
            DialogFactory.getInstance(host).newOptionsDialog(host.getString(R.string.clear_header), options);
        });

        // Runs on each change of the ingredient list while host is active. The old selector
        // position is read before setItems resets it to 0. A position of 0 or below shows all
        // ingredients under the all-ingredients label, and a position still inside the new
        // category list is restored. Example: position 3 with five categories is restored and
        // filtered by its value; with only two categories the selector stays where setItems left
        // it.
        RecipeRepository.getInstance().getIngredientsLiveData().observe(host, resources -> {

            int selectIndex = filterSpinner.getCurrentItemPosition();
            LinkedList<SelectorItem> categories = RecipeRepository.getInstance().getIngredientCategories();
            filterSpinner.setItems(categories, 0);

            if (selectIndex <= 0) showResources(RecipeRepository.getInstance().groupIngredientsByCategory(""), getString(R.string.all_ingredients));
            if(selectIndex < categories.size()) filterSpinner.setSelectedItemPosition(selectIndex);
            // setSelectedItemPosition does not call the listener, so a kept filter is shown here.
            if (selectIndex > 0) showResources(RecipeRepository.getInstance().groupIngredientsByCategory(filterSpinner.getSelectedValue()), filterSpinner.getSelectedValue());

        });

        // Filled here, as well as in the observer, before the selection listener is attached.
        filterSpinner.setItems(RecipeRepository.getInstance().getIngredientCategories(), 0);
        filterSpinner.setOnItemSelectedListener((selector, position, selected) -> {
            // A negative position means nothing is selected, so it groups by the empty string, the
            // same call the observer pairs with the all-ingredients label.
            LinkedList<IngredientList> items = position >= 0 ? RecipeRepository.getInstance().groupIngredientsByCategory(filterSpinner.getSelectedValue()) : RecipeRepository.getInstance().groupIngredientsByCategory("");
            showResources(items, position >= 0 ? filterSpinner.getSelectedValue() : getString(R.string.all_ingredients));

        });
    }
}

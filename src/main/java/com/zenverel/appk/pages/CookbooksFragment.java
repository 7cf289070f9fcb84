/*
 * Shows the cookbook browser: a row of cookbook buttons above a results list that starts with the
 * home lists of newest, most liked and most cooked recipes. selectCookbook marks a button and
 * switches to the detail view, which scrolls the row to centre the button, shows a back button and
 * fills the results with one section per category. showHomeLists undoes that and clears the
 * selection. selectedCookbook is the shared state: it is null on the home lists, and
 * showCookbookDetail, populateCookbookTabs and refreshResults all read it, so they need a cookbook
 * selected first.
 */
package com.zenverel.appk.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.components.CookbookButton;
import com.zenverel.appk.components.ScrollableView;
import com.zenverel.appk.ingredients.CookbookCategory;
import com.zenverel.appk.ingredients.ContentHeader;
import com.zenverel.appk.ingredients.IngredientList;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;

import java.util.ArrayList;
import java.util.LinkedList;

public class CookbooksFragment extends Fragment {

    private LayoutManager host;
    private CookbookButton selectedCookbook;
    private ConstraintLayout rootView;
    private ScrollableView resultsLayout;

    /**
     * Builds the section list handed to resultsLayout: an entry labelled with the all string, an
     * untitled entry whose click does nothing, then one entry per category of the selected
     * cookbook. Clicks call selectObor on the selected button, passing either the all label or the
     * category id.
     */
    private void populateCookbookTabs() {

        ArrayList<ContentHeader> items = new ArrayList<>();

        LinkedList<CookbookCategory> categories = selectedCookbook.getCookbook().getItems();

        items.add(new ContentHeader(getString(R.string.all), v -> selectedCookbook.selectObor(getString(R.string.all))));
        items.add(new ContentHeader("", v -> {
        }));

        for (CookbookCategory category : categories) {
            // The loop variable is a fresh binding on each pass, so each lambda keeps its own
            // category.
            items.add(new ContentHeader(category.getName(), v -> selectedCookbook.selectObor(category.getId())));
        }

        resultsLayout.setSections(items, getString(R.string.content), host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ConstraintLayout) inflater.inflate(R.layout.act_cookbooks, container, false);
        host = (LayoutManager) getActivity();

        resultsLayout = rootView.findViewById(R.id.results_layout);
        resultsLayout.init(host);

        rootView.findViewById(R.id.act_cookbooks_create).setOnClickListener(v -> host.openCreatePage());

        // initPages runs only when the host reports a user.
        if (host.hasUser()) {
            host.initPages();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * The previous button is unmarked before the new one is marked. The create button shows only
     * for the cookbook with id "own".
     */
    public void selectCookbook(CookbookButton cookbook) {
        if (selectedCookbook != null) selectedCookbook.setClicked(false);
        cookbook.setClicked(true);
        selectedCookbook = cookbook;
        showCookbookDetail();

        if (selectedCookbook.getCookbook().getName().equals("own")) {
            rootView.findViewById(R.id.act_cookbooks_create).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.act_cookbooks_create).setVisibility(View.GONE);
        }
    }

    /**
     * Centres the selected button in the space left beside the back button, using measured widths,
     * so the position is only useful once the row has been laid out. Example: a 1000px parent, a
     * 200px button and a 100px back button leave 700px free, half of which is 350; a button at
     * left 900 scrolls to 550. HorizontalScrollView.smoothScrollTo clamps the target to the scroll
     * range, so a negative value for an early button scrolls to the start.
     */
    public void showCookbookDetail() {

        ConstraintLayout backButton = rootView.findViewById(R.id.country_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> showHomeLists());

        HorizontalScrollView parent = rootView.findViewById(R.id.countryButtons);
        int parentWidth = parent.getMeasuredWidth();

        int buttonWidth = selectedCookbook.getMeasuredWidth();
        int backButtonWidth = rootView.findViewById(R.id.country_back_btn).getMeasuredWidth();
        int freeWidth = parentWidth - buttonWidth - backButtonWidth;

        int halfFreeWidth = freeWidth / 2;
        int buttonLeft = selectedCookbook.getLeft();

        int finalScrollToPosition = buttonLeft - halfFreeWidth;
        parent.smoothScrollTo(finalScrollToPosition, 0);

        // The detail view gets 30dp of left padding; showHomeLists puts it back to 0 and keeps the
        // same 3dp top and 5dp bottom.
        rootView.findViewById(R.id.country_buttons).setPadding(AppearanceManager.dpToPx(30, host), AppearanceManager.dpToPx(3, host), 0, AppearanceManager.dpToPx(5, host));

        populateCookbookTabs();
    }

    public void loadCountryButtons() {
        LinearLayout layout = rootView.findViewById(R.id.country_buttons);
        // Cleared first so that repeated calls do not stack buttons. An Android view that still
        // has a parent cannot be added again, so reused button instances depend on this step.
        layout.removeAllViews();

        LinkedList<CookbookButton> buttons = RecipeRepository.getInstance().getCookbookViews();

        for (CookbookButton button : buttons){
            layout.addView(button);
        }

        showHomeLists();
    }

    public CookbookButton getSelectedCookbook() {
        return selectedCookbook;
    }

    /**
     * Searches only when the selected obor is empty or differs from the content label; picking the
     * content entry returns to the detail sections instead. The title comes from findCategory for
     * the cookbook name and obor, and the third argument is the negation of isChef.
     */
    public void refreshResults() {
        final ArrayList<RecipeItem> query;
        String country = selectedCookbook.getCookbook().getName();
        String obor = selectedCookbook.getSelectedObor();

        if(!(!obor.isEmpty() && obor.equals(getString(R.string.content)))){
            query = RecipeRepository.getInstance().searchRecipes(null, country, obor);
            resultsLayout.setRecipes(query, RecipeRepository.getInstance().findCategory(country, obor).getName(), !RecipeRepository.getInstance().isChef(), host);
        }else{
            showCookbookDetail();
        }
    }

    public void showHomeLists(){
        rootView.findViewById(R.id.country_back_btn).setVisibility(View.GONE);

        if(selectedCookbook != null){
            selectedCookbook.setClicked(false);
            selectedCookbook = null;
        }

        rootView.findViewById(R.id.act_cookbooks_create).setVisibility(View.GONE);
        rootView.findViewById(R.id.country_buttons).setPadding(0, AppearanceManager.dpToPx(3, host), 0, AppearanceManager.dpToPx(5, host));

        String newestLabel = getString(R.string.new_recipes);
        String mostLikedLabel = getString(R.string.most_liked);
        String mostCookedLabel = getString(R.string.most_cooked);

        IngredientList newest = new IngredientList(newestLabel, RecipeRepository.getInstance().getNewest());
        IngredientList mostLiked = new IngredientList(mostLikedLabel, RecipeRepository.getInstance().getMostLiked());
        IngredientList mostCooked = new IngredientList(mostCookedLabel, RecipeRepository.getInstance().getMostCooked());

        ArrayList<RecipeItem> recipes = new ArrayList<>();

        // A non-empty repository message goes first, as a row with id message. Each list then adds
        // a row with id 0 carrying its title, followed by its recipes, so resultsLayout receives
        // one flat list.
        if(RecipeRepository.getInstance().getMessage() != null && !RecipeRepository.getInstance().getMessage().isEmpty()) recipes.add(new RecipeItem("message", RecipeRepository.getInstance().getMessage(), "", ""));

        recipes.add(new RecipeItem("0", newest.getTitle(), "", ""));
        recipes.addAll(newest.getRecipeItems());
        recipes.add(new RecipeItem("0", mostLiked.getTitle(), "", ""));
        recipes.addAll(mostLiked.getRecipeItems());
        recipes.add(new RecipeItem("0", mostCooked.getTitle(), "", ""));
        recipes.addAll(mostCooked.getRecipeItems());

        resultsLayout.setRecipes(recipes, "", false, host);
    }

}

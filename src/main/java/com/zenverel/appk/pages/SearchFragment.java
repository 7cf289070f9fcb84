/*
 * Runs the search screen in three modes: a navigation page, search by recipe name and search by
 * ingredient. In name mode, a submitted query or a change of the country or obor selector filters
 * recipes through RecipeRepository.searchRecipes. In ingredient mode, a submitted query becomes a
 * Firestore prefix query on the ingredient collection; tapped results collect in
 * selectedResources, and the use button turns them into a recipe query shown in recipesResults.
 * setMode and setHeaderExpanded together switch views both in rootView and in the host's search
 * header. searchScope, not mode, picks which search runSearch runs.
 */
package com.zenverel.appk.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.components.ConnectionTimeoutTimer;
import com.zenverel.appk.components.PageableView;
import com.zenverel.appk.components.ScrollableView;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.ContentHeader;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.github.mmin18.widget.RealtimeBlurView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Screen with two kinds of search: by recipe name and by ingredient. The host activity must be
 * a LayoutManager, because it is cast to one. Call initSearchHeader only
 * after onCreateView, since it needs rootView and sets the selectors and search view that later
 * methods use.
 */
public class SearchFragment extends Fragment {

    private LayoutManager host;
    private ConstraintLayout rootView;

    /**
     * Decides which search runSearch starts. setMode and searchRecipesByResources set it, and
     * setupListeners starts it at NAME.
     */
    private SearchScope searchScope;
    private SearchMode mode;

    private ScrollableView recipesResults;
    private PageableView resourcesResults;
    /**
     * Materials picked in ingredient mode. They are kept across mode changes and matched by
     * getName, and the list's size decides whether the use button shows.
     */
    private ArrayList<Material> selectedResources = new ArrayList<>();

    /**
     * Character.toChars returns two chars for a code point above U+FFFF, so the builder's initial
     * capacity is only a hint; an invalid code point throws IllegalArgumentException.
     */
    public static String fromCodePoints(int... codePoints) {
        StringBuilder sb = new StringBuilder(codePoints.length);
        for (int codePoint : codePoints) {
            sb.append(Character.toChars(codePoint));
        }
        return sb.toString();
    }

    /**
     * Needs a non-empty q, since substring(0, 1) throws on an empty string; runSearch checks this
     * first. Results arrive through the ConnectionTimeoutTimer callback, at most ten documents
     * from the collection named suroviny.
     */
    private void searchByResources(String q) {

        LinkedList<ContentHeader> items = new LinkedList<>();
        Query query = RecipeRepository.getDb().collection("suroviny");

        // prefix match: names from the query up to the query with its last code point incremented
        String search = q.substring(0, 1).toUpperCase() + q.substring(1).toLowerCase();
        // Example: q = mIL gives search = Mil, strFrom = Mi and strTo = l. Its code point plus one
        // gives m, so newStr = Mim, and the range from Mil inclusive to Mim exclusive holds the
        // names beginning with Mil. Only the first character is upper-cased, so stored names must
        // use the same casing to match. A one-character query leaves strFrom empty.
        String strFrom = search.substring(0, search.length()-1);
        String strTo = search.substring(search.length()-1);
        String nextLetter = fromCodePoints(strTo.codePointAt(0) + 1);
        String newStr = strFrom + nextLetter;

        new ConnectionTimeoutTimer(host, query.whereGreaterThanOrEqualTo(AppearanceManager.getInstance(host).getLocalizedNameKey(), search)
                .whereLessThan(AppearanceManager.getInstance(host).getLocalizedNameKey(), newStr).limit(10L), result -> {

            LinkedList<Material> allResults = new LinkedList<>();

            // Documents whose id equals the name of an already selected Material are dropped, so
            // they are not offered twice.
            if(!result.isEmpty()) for (DocumentSnapshot doc : result.getDocuments()){

                boolean found = false;
                for(Material m : selectedResources){
                    if(m.getName().equals(doc.getId())) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    // Built from the document id, the localized name field, the jednotka field and
                    // the type found for the typ field.
                    Material mat = new Material(doc.getId(), doc.getString(AppearanceManager.getInstance(host).getLocalizedNameKey()), doc.getString("jednotka"), RecipeRepository.getInstance().findIngredientType(doc.getString("typ")));
                    allResults.add(mat);
                }
            }

            if(!allResults.isEmpty()) for(Material findResult: allResults){
                // Each click checks selectedResources again, because the same result may be tapped
                // twice or an equal one may already have been added from an earlier search.
                items.add(new ContentHeader(findResult.getLabel(), v -> {

                    boolean found = false;
                    for(Material m : selectedResources){
                        if(m.getName().equals(findResult.getName())) {
                            found = true;
                            break;
                        }
                    }

                    if(!found) {
                        selectedResources.add(findResult);
                        rootView.findViewById(R.id.search_by_resources_use).setVisibility(View.VISIBLE);

                        // Builds a row with a 20dp remove icon and a label whose zero width and
                        // weight of 1 give it the rest of the row; tapping the row removes that
                        // Material and its row.
                        LinearLayout wrapper = new LinearLayout(host);
                        wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        ImageView icon = new ImageView(host);
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(AppearanceManager.dpToPx(20, host), AppearanceManager.dpToPx(20, host));
                        icon.setLayoutParams(iconParams);
                        icon.setImageResource(R.mipmap.remove);

                        Note titleLabel = new Note(host);
                        titleLabel.setText(findResult.getLabel());
                        // The label is two units larger than the app's configured font size.
                        titleLabel.setTextSize(AppearanceManager.getInstance(host).getFontSize() + 2);
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        titleLabel.setLayoutParams(textParams);
                        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);

                        wrapper.setOnClickListener(v2 -> {
                            selectedResources.remove(findResult);
                            ((LinearLayout) rootView.findViewById(R.id.search_by_resources_list)).removeView(wrapper);

                            // The use button hides once the last material is removed.
                            if(selectedResources.size() == 0){
                                rootView.findViewById(R.id.search_by_resources_use).setVisibility(View.GONE);
                            }
                        });

                        wrapper.addView(icon);
                        wrapper.addView(titleLabel);

                        ((LinearLayout) rootView.findViewById(R.id.search_by_resources_list)).addView(wrapper);


                    }else{
                        // The material is already selected, so a confirm dialog with no action is
                        // shown instead of adding it.
                        DialogFactory.getInstance(host).createConfirmDialog(host.getString(R.string.resource_already_added), host.getString(R.string.resource_already_added_body), null);
                    }
                }));
            }

            // The resource list is shown even when no new results were found, in which case items
            // is empty.
            recipesResults.setVisibility(View.GONE);
            resourcesResults.setVisibility(View.VISIBLE);
            resourcesResults.showItems(items, search);
        });

    }

    /**
     * Empty or null selector values are passed as null, so only the chosen filters are sent to
     * searchRecipes.
     */
    private void searchByName(String q) {

        String selectedCountry = countrySpinner.getSelectedValue();
        String selectedObor = oborSpinner.getSelectedValue();

        ArrayList<RecipeItem> results = RecipeRepository.getInstance().searchRecipes(q, selectedCountry == null || selectedCountry.isEmpty() ? null : selectedCountry, selectedObor == null || selectedObor.isEmpty() ? null : selectedObor);
        recipesResults.setRecipes(results, getString(R.string.results), true, host);
    }

    /**
     * Called on query submit and on each selector change. With an empty query it only shows a
     * toast, so changing a selector before typing does not search.
     */
    private void runSearch() {

        if (headerSearchView.getQuery() == null || headerSearchView.getQuery().toString().isEmpty()) {
            Toast.makeText(host, getString(R.string.no_query), Toast.LENGTH_LONG).show();
            return;
        }

        String q = headerSearchView.getQuery().toString();

        switch (searchScope) {
            case NAME:
                searchByName(q);
                break;

            case RESOURCE:
                searchByResources(q);
                break;
        }
    }

    /**
     * Each selected material adds an equality filter on its entry in the contains_resource map.
     * Example: materials a and b give contains_resource.a == true and contains_resource.b == true,
     * so only recipes marked with both match.
     */
    private void searchRecipesByResources(){

        if(selectedResources.isEmpty()){
            Toast.makeText(host, R.string.no_ingredients_selected, Toast.LENGTH_LONG).show();
            return;
        }

        Query query = RecipeRepository.getDb().collection("recepty");
        for(Material m : selectedResources){
            query = query.whereEqualTo("contains_resource." + m.getName(), true);
        }

        // After the query is built, the screen switches to the name bar and scope NAME, while mode
        // keeps its value.
        searchScope = SearchScope.NAME;
        rootView.findViewById(R.id.search_by_recipe_bar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.search_by_resources_bar).setVisibility(View.GONE);
        rootView.findViewById(R.id.search_by_resources_use).setVisibility(View.GONE);
        recipesResults.setVisibility(View.VISIBLE);
        resourcesResults.setVisibility(View.GONE);
        recipesResults.setQuery(query, getString(R.string.results), true, host);
    }

    /**
     * Assigned in initSearchHeader; setupListeners and searchByName need them set.
     */
    private Selector countrySpinner;
    private Selector oborSpinner;

    /**
     * Called from initSearchHeader after the selectors are found. Users who are not chefs get a
     * lock image and the pro-feature dialog instead of ingredient mode.
     */
    private void setupListeners() {
        searchScope = SearchScope.NAME;

        rootView.findViewById(R.id.search_by_name).setOnClickListener(v -> setMode(SearchMode.BY_NAME));
        if(RecipeRepository.getInstance().isChef()) {
            rootView.findViewById(R.id.search_by_resource).setOnClickListener(v -> setMode(SearchMode.BY_RESOURCES));
        }else{
            ((ImageView) rootView.findViewById(R.id.search_by_resource_image)).setImageResource(R.mipmap.lock);
            rootView.findViewById(R.id.search_by_resource).setOnClickListener(v -> host.showProFeatureDialog());
        }
        rootView.findViewById(R.id.search_navigation_back).setOnClickListener(v -> setMode(SearchMode.NAVIGATION));

        countrySpinner.setItems(RecipeRepository.getInstance().getCookbookFilters(), 0);
        // runSearch runs before the obor selector is refilled, so it uses the obor chosen before
        // this change. Position 0 empties the obor list, position 1 fills it with the cookbook
        // filters, and any other position fills it with the rows of the chosen cookbook.
        countrySpinner.setOnItemSelectedListener((selector, position, selected) -> {
            runSearch();

            if (position == 0) {
                oborSpinner.setItems(new LinkedList<>(), 0);
            } else if (position == 1) {
                oborSpinner.setItems(RecipeRepository.getInstance().getCookbookFilters(), 0);
            } else {
                oborSpinner.setItems(RecipeRepository.getInstance().findCookbook(selector.getSelectedValue()).toRows(), 0);
            }
        });

        oborSpinner.setOnItemSelectedListener((selector, position, selected) -> runSearch());

        resourcesResults.setEmptyContent(getString(R.string.suroviny_label));

        // výchozí mod
        setMode(SearchMode.NAVIGATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ConstraintLayout) inflater.inflate(R.layout.act_search, container, false);
        host = (LayoutManager) getActivity();

        recipesResults = rootView.findViewById(R.id.search_recipes_results_layout);
        resourcesResults = rootView.findViewById(R.id.search_resources_results_layout);
        resourcesResults.initialize(true, host);

        recipesResults.init(host);
        // Only light mode changes the toolbar blur overlay colour; otherwise the layout's colour
        // stays.
        if(AppearanceManager.getInstance(host).isLightMode()){
            RealtimeBlurView blur = rootView.findViewById(R.id.act_search_toolbar_blur);
            blur.setOverlayColor(Color.parseColor("#B3f7f7f7"));
        }

        return rootView;
    }

    /**
     * Lives in the host activity's header, not in rootView. initSearchHeader assigns it and
     * runSearch reads it.
     */
    private SearchView headerSearchView;

    /**
     * nastav mód vyhledávání
     */
    public void setMode(SearchMode mode) {
        // Each call first resets the screen to the results layout with the toolbar visible, then
        // the chosen case adjusts it. mode is stored before setHeaderExpanded(true) is called
        // below, which keeps that call from switching back to BY_NAME.
        this.mode = mode;
        this.rootView.findViewById(R.id.search_by_recipe_bar).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.search_by_resources_bar).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.search_navigation_parent).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.search_results_parent).setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.search_toolbar).setVisibility(View.VISIBLE);

        host.findViewById(R.id.main_search_header_icon).setVisibility(View.VISIBLE);
        host.findViewById(R.id.search_header_text).setVisibility(View.GONE);


        TextView label = rootView.findViewById(R.id.search_navigation_header);
        switch (mode) {
            case BY_NAME:
                searchScope = SearchScope.NAME;
                label.setText(R.string.search_by_name);
                rootView.findViewById(R.id.search_by_recipe_bar).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.search_by_recipe_bar).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.search_by_resources_bar).setVisibility(View.GONE);
                rootView.findViewById(R.id.search_by_resources_use).setVisibility(View.GONE);
                recipesResults.setVisibility(View.VISIBLE);
                resourcesResults.setVisibility(View.GONE);
                setHeaderExpanded(true);
                break;
            case BY_RESOURCES:
                searchScope = SearchScope.RESOURCE;
                label.setText(R.string.search_by_ingredients);
                rootView.findViewById(R.id.search_by_resources_bar).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.search_by_recipe_bar).setVisibility(View.GONE);
                rootView.findViewById(R.id.search_by_resources_bar).setVisibility(View.VISIBLE);
                // The listener is set again each time this mode is entered, and the button shows
                // only when materials are already selected.
                rootView.findViewById(R.id.search_by_resources_use).setOnClickListener(v -> {
                    searchRecipesByResources();
                });

                if(selectedResources.size() > 0){
                    rootView.findViewById(R.id.search_by_resources_use).setVisibility(View.VISIBLE);
                }else{
                    rootView.findViewById(R.id.search_by_resources_use).setVisibility(View.GONE);
                }

                recipesResults.setVisibility(View.GONE);
                resourcesResults.setVisibility(View.VISIBLE);
                setHeaderExpanded(true);
                break;
            case NAVIGATION:
                // Navigation hides the toolbar and the results, shows the navigation page and
                // swaps the host's header icon for its text. Because mode is already NAVIGATION,
                // setHeaderExpanded(false) also keeps the icon hidden.
                this.rootView.findViewById(R.id.search_toolbar).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.search_results_parent).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.search_navigation_parent).setVisibility(View.VISIBLE);

                host.findViewById(R.id.main_search_header_icon).setVisibility(View.GONE);
                host.findViewById(R.id.search_header_text).setVisibility(View.VISIBLE);
                setHeaderExpanded(false);

                break;
        }
    }

    /**
     * Expanding from NAVIGATION first calls setMode(BY_NAME), which calls this method again with
     * mode already BY_NAME, so the recursion stops after one level. setIconified(false) opens the
     * SearchView's text field. Collapsing shows the icon only outside navigation.
     */
    public void setHeaderExpanded(boolean expanded) {
        ImageView icon = host.findViewById(R.id.main_search_header_icon);
        SearchView search = host.findViewById(R.id.main_search_header_query);

        if (expanded) {
            if(mode == SearchMode.NAVIGATION) setMode(SearchMode.BY_NAME);
            icon.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            search.setIconified(false);

        } else {
            if(mode != SearchMode.NAVIGATION) icon.setVisibility(View.VISIBLE);
            search.setVisibility(View.GONE);
        }

    }

    public SearchMode getMode(){
        return mode;
    }

    public void initSearchHeader(){
        ImageView icon = host.findViewById(R.id.main_search_header_icon);
        headerSearchView = host.findViewById(R.id.main_search_header_query);
        icon.setOnClickListener(v -> setHeaderExpanded(true));
        // Returning false lets the SearchView run its own close handling as well.
        headerSearchView.setOnCloseListener(() -> {
            setHeaderExpanded(false);
            return false;
        });

        countrySpinner = rootView.findViewById(R.id.search_country_spinner);
        oborSpinner = rootView.findViewById(R.id.search_obor_spinner);

        // Returning false from onQueryTextSubmit lets the SearchView run its default action after
        // runSearch. Text changes are ignored, so a search happens only on submit or on a selector
        // change.
        headerSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                runSearch();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Runs last because it uses both selectors and ends with setMode(NAVIGATION).
        setupListeners();
    }

    /**
     * Returned by getMode; setMode drives every view change from it.
     */
    public enum SearchMode {

        /**
         * hledáno podle jména receptu
         */
        BY_NAME,

        /**
         * hledáno podle surovin
         */
        BY_RESOURCES,

        /**
         * waiting state -> nevyhledává se nic konkrétního
         */
        NAVIGATION,

    }

    /**
     * Can differ from mode: searchRecipesByResources sets NAME while mode stays BY_RESOURCES.
     */
    private enum SearchScope {

        /**
         * hledá se podle názvu
         */
        NAME,

        /**
         * hledá se podle surovin
         */
        RESOURCE

    }

}

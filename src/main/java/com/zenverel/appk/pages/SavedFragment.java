/*
 * Shows the user's saved recipes in one shared recipe list, switching between a navigation menu
 * and four tabs: liked, cooked, user-made lists and a daily planner calendar. onCreateView
 * inflates root, and setupViews must run after it because it looks up every view in root.
 * setupViews stores the list and spinner views and wires the menu buttons to setTab, so setTab can
 * only run after setupViews. setTab resets the shared views, then registers LiveData observers on
 * the RecipeRepository singleton that feed names through loadRecipes. The current tab, list filter
 * and planner day are kept in fields and exposed through getters.
 */
package com.zenverel.appk.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.components.ScrollableView;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.DateEntry;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

public class SavedFragment extends Fragment {
    /**
     * NAVIGATION is the menu that leads to the other tabs; each other value picks which recipe set
     * setTab loads and which toolbar it shows.
     */
    public enum SavedTab {LIKED, COOKED, PLANNER, LISTS, NAVIGATION}

    /**
     * Set in onCreateView from the owning activity; it serves as context, as the lifecycle owner
     * for every observer here and as the theme source for colors.
     */
    public LayoutManager host;
    private ConstraintLayout root;
    private SavedTab tab;
    private ScrollableView recipeList;
    private Selector filterSpinner;
    /**
     * Starts as the day the fragment was constructed; the planner's date listener replaces it, and
     * the first planner visit resets it to the current day.
     */
    private CalendarDay selectedDate = CalendarDay.from(new Date());
    /**
     * Holds the one planner observer so that picking another day can remove it before a new one is
     * registered.
     */
    private Observer<LinkedList<DateEntry>> plannerListener;
    private String selectedFilter;

    /**
     * Looks up each name with findRecipe, keeping the order of the names, so ["A","B"] gives two
     * items in that order. A null or empty list still calls setRecipes with an empty list, which
     * clears whatever the view showed before.
     */
    private void loadRecipes(ArrayList<String> recipeNames, String listName) {
        ArrayList<RecipeItem> recipes = new ArrayList<>();
        if (recipeNames != null && !recipeNames.isEmpty()) {
            for (String recipeName : recipeNames)
                recipes.add(RecipeRepository.getInstance().findRecipe(recipeName));
        }

        recipeList.setRecipes(recipes, listName, true, host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.root = (ConstraintLayout) inflater.inflate(R.layout.act_saved, container, false);
        // The activity must implement LayoutManager, or this cast throws ClassCastException.
        this.host = (LayoutManager) getActivity();
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Every call first puts the views into one base state: the recipe list and its toolbar are
     * shown, and the menu, the lists and planner toolbars and the filter spinner are hidden. The
     * switch then turns on only what the chosen tab needs.
     */
    public void setTab(SavedTab tab) {
        this.tab = tab;
        root.findViewById(R.id.act_saved_navigation).setVisibility(View.GONE);
        root.findViewById(R.id.tab_saved_recipes).setVisibility(View.VISIBLE);
        root.findViewById(R.id.saved_navigation_back).setVisibility(View.VISIBLE);
        root.findViewById(R.id.saved_toolbar).setVisibility(View.VISIBLE);
        root.findViewById(R.id.saved_lists_toolbar).setVisibility(View.GONE);
        root.findViewById(R.id.saved_planner_toolbar).setVisibility(View.GONE);
        root.findViewById(R.id.tabs_recipes_filter_spinner).setVisibility(View.GONE);
        Note header = root.findViewById(R.id.saved_navigation_header);

        // Clearing both removal callbacks means only the LISTS and PLANNER branches, which set
        // their own, let the list remove recipes.
        recipeList.setOnRecipeRemovedFromPlanner(null);
        recipeList.setOnRecipeRemovedFromList(null);

        switch (tab) {
            case COOKED:
                header.setText(R.string.cooked_recipes);
                // Before the first post, getValue() can be null, and loadRecipes treats that as an
                // empty list. The observer below keeps the view current afterwards; it stays
                // registered after leaving this tab, so it loads only while this tab is shown.
                loadRecipes(RecipeRepository.getInstance().getCookedLiveData().getValue(), getString(R.string.cooked_recipes));
                RecipeRepository.getInstance().getCookedLiveData().observe(host, recipeNames -> { if (this.tab == SavedTab.COOKED) loadRecipes(recipeNames, getString(R.string.cooked_recipes)); });
                break;
            case LIKED:
                header.setText(R.string.liked_recipes);
                loadRecipes(RecipeRepository.getInstance().getLikedLiveData().getValue(), getString(R.string.liked_recipes));
                RecipeRepository.getInstance().getLikedLiveData().observe(host, recipeNames -> { if (this.tab == SavedTab.LIKED) loadRecipes(recipeNames, getString(R.string.liked_recipes)); });
                break;
            case LISTS:
                header.setText(R.string.lists);
                root.findViewById(R.id.saved_lists_toolbar).setVisibility(View.VISIBLE);
                recipeList.setOnRecipeRemovedFromList((recipeName, listName) -> RecipeRepository.getInstance().removeRecipeFromList(recipeName, listName));

                // Runs on every change to the recipe lists while LISTS is shown. It rebuilds the
                // spinner and keeps the previous position if it still fits. For example, position
                // 2 with only 2 lists left fails 2 < 2 and falls back to 0.
                RecipeRepository.getInstance().getRecipeListLiveData().observe(host, recipeLists -> {
                    if (this.tab != SavedTab.LISTS) return;
                    LinkedList<SelectorItem> items = RecipeRepository.getInstance().getRecipeListFilters();
                    // With no lists, the spinner is hidden and an empty list is shown under the
                    // empty string resource.
                    if (items.isEmpty()) {
                        root.findViewById(R.id.tabs_recipes_filter_spinner).setVisibility(View.GONE);
                        loadRecipes(new ArrayList<>(), getString(R.string.empty));
                        return;
                    }
                    root.findViewById(R.id.tabs_recipes_filter_spinner).setVisibility(View.VISIBLE);
                    filterSpinner.setVisibility(View.VISIBLE);
                    int current = filterSpinner.getCurrentItemPosition();
                    filterSpinner.setItems(items, 0);
                    if (current < filterSpinner.getItems().size())
                        filterSpinner.setSelectedItemPosition(current);
                    else
                        filterSpinner.setSelectedItemPosition(0);
                    // setSelectedItemPosition does not call the listener, so the kept list is shown here.
                    selectedFilter = filterSpinner.getSelectedValue();
                    loadRecipes(RecipeRepository.getInstance().getRecipeListItems(selectedFilter), selectedFilter);
                });

                // Set whether or not lists exist yet, so the wheel also works for a list created on this tab.
                filterSpinner.setOnItemSelectedListener((selector, pos, s) -> {
                    // Only non-negative positions reload the list; a negative position leaves the
                    // current list and selectedFilter as they were.
                    if (pos >= 0) {
                        selectedFilter = filterSpinner.getSelectedValue();
                        loadRecipes(RecipeRepository.getInstance().getRecipeListItems(filterSpinner.getSelectedValue()), filterSpinner.getSelectedValue());
                    }
                });
                // The first fill on entering the tab always starts at the first list, unlike the
                // observer, which keeps the current position.
                LinkedList<SelectorItem> items = RecipeRepository.getInstance().getRecipeListFilters();
                if (items.isEmpty()) {
                    filterSpinner.setVisibility(View.GONE);
                    loadRecipes(new ArrayList<>(), getString(R.string.empty));
                } else {
                    filterSpinner.setVisibility(View.VISIBLE);
                    filterSpinner.setItems(items, 0);
                    filterSpinner.setSelectedItemPosition(0);
                    selectedFilter = filterSpinner.getSelectedValue();
                    loadRecipes(RecipeRepository.getInstance().getRecipeListItems(filterSpinner.getSelectedValue()), filterSpinner.getSelectedValue());
                }
                break;
            case PLANNER:
                header.setText(getString(R.string.daily_planner));
                root.findViewById(R.id.saved_planner_toolbar).setVisibility(View.VISIBLE);
                MaterialCalendarView planner = root.findViewById(R.id.saved_planner_calendar);
                // Clears the dots left from an earlier visit; each planner observer adds them
                // again from getPlannedDates.
                planner.removeDecorators();
                // Each day picked replaces the one planner observer with a new one bound to that
                // day, so repository changes reload the planner for the day being viewed.
                planner.setOnDateChangedListener((widget, date, selected) -> {
                    selectedDate = date;
                    // Drop the observer bound to the previously chosen day before observing again
                    if (plannerListener != null)
                        RecipeRepository.getInstance().getPlannerLiveData().removeObserver(plannerListener);
                    // Repaints the dots, then loads the recipes planned for the picked day, titled
                    // with the device's long date format.
                    plannerListener = dates -> {
                        planner.removeDecorators();
                        planner.addDecorator(new PlannedDayDecorator(RecipeRepository.getInstance().getPlannedDates(), host));
                        loadRecipes(RecipeRepository.getInstance().getPlannedRecipes(date), DateFormat.getLongDateFormat(host).format(date.getDate()));
                    };
                    // Observing with an active owner delivers the value the LiveData already
                    // holds, which loads the new day at once.
                    RecipeRepository.getInstance().getPlannerLiveData().observe(host, plannerListener);
                });
                // Runs only while the calendar has no selection, in practice on the first planner
                // visit. It selects the current day, and its observer reads the selectedDate field
                // rather than a day fixed when the observer was made.
                if (planner.getSelectedDate() == null) {
                    selectedDate = CalendarDay.from(new java.util.Date());
                    planner.setSelectedDate(selectedDate);
                    plannerListener = dates -> {
                        planner.removeDecorators();
                        planner.addDecorator(new PlannedDayDecorator(RecipeRepository.getInstance().getPlannedDates(), host));
                        loadRecipes(RecipeRepository.getInstance().getPlannedRecipes(selectedDate), DateFormat.getLongDateFormat(host).format(selectedDate.getDate()));
                    };
                    RecipeRepository.getInstance().getPlannerLiveData().observe(host, plannerListener);
                }

                recipeList.setOnRecipeRemovedFromPlanner((recipeName, day) -> RecipeRepository.getInstance().removePlannedRecipe(recipeName, day));
                // The calendar's selection cannot be null here, because the branch above sets one
                // whenever it was missing.
                loadRecipes(RecipeRepository.getInstance().getPlannedRecipes(planner.getSelectedDate()), DateFormat.getLongDateFormat(host).format(planner.getSelectedDate().getDate()));
                break;
            // The menu is the top level, so the back button is hidden along with the recipe list
            // and its toolbar.
            case NAVIGATION:
                root.findViewById(R.id.saved_toolbar).setVisibility(View.GONE);
                root.findViewById(R.id.tab_saved_recipes).setVisibility(View.GONE);
                root.findViewById(R.id.act_saved_navigation).setVisibility(View.VISIBLE);
                root.findViewById(R.id.saved_navigation_back).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Assigns filterSpinner and recipeList, which setTab relies on, and ends by showing the menu.
     */
    public void setupViews() {
        this.filterSpinner = root.findViewById(R.id.tabs_recipes_filter_spinner);
        // The add button opens the manage-lists dialog with a null argument.
        host.findViewById(R.id.tabs_add_recipe_btn).setOnClickListener(view -> {
            DialogFactory.getInstance(host).createManageListsDialog(null);
        });
        ((Button) root.findViewById(R.id.tabs_add_recipe_btn)).setTextColor(AppearanceManager.getInstance(host).resolveThemeAttribute(R.attr.colorSecondaryDark));
        ((Button) root.findViewById(R.id.tabs_add_recipe_btn)).setTypeface(AppearanceManager.getInstance(host).getCondensedBoldFont());
        recipeList = root.findViewById(R.id.tab_saved_recipes);
        recipeList.init(host);

        root.findViewById(R.id.saved_navigation_lists).setOnClickListener(view -> setTab(SavedTab.LISTS));
        // isChef is checked once here, so a later change only takes effect when setupViews runs
        // again. Until then, a locked planner shows the pro feature dialog instead of opening the
        // tab.
        if (RecipeRepository.getInstance().isChef())
            root.findViewById(R.id.saved_navigation_planner).setOnClickListener(view -> setTab(SavedTab.PLANNER));
        else {
            ((ImageView) root.findViewById(R.id.saved_navigation_planner_icon)).setImageResource(R.mipmap.lock);
            root.findViewById(R.id.saved_navigation_planner).setOnClickListener(view -> host.showProFeatureDialog());
        }
        root.findViewById(R.id.saved_navigation_liked).setOnClickListener(view -> setTab(SavedTab.LIKED));
        root.findViewById(R.id.saved_navigation_cooked).setOnClickListener(view -> setTab(SavedTab.COOKED));
        root.findViewById(R.id.saved_navigation_back).setOnClickListener(view -> setTab(SavedTab.NAVIGATION));

        setTab(SavedTab.NAVIGATION);
    }

    public SavedTab getTab() {
        return tab;
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /**
     * Stays null until the LISTS tab has selected a list.
     */
    public String getSelectedFilter() {
        return selectedFilter;
    }

    /**
     * Puts a dot under each calendar day that has planned recipes.
     */
    private class PlannedDayDecorator implements DayViewDecorator {
        private final HashSet<CalendarDay> plannedDates;
        private final LayoutManager host;

        private PlannedDayDecorator(Collection<CalendarDay> plannedDates, LayoutManager host) {
            this.host = host;
            // Copies the dates into a HashSet, so each day the calendar checks is a hash lookup
            // based on CalendarDay equality.
            this.plannedDates = new HashSet<>(plannedDates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return plannedDates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The dot has a radius of 5 and uses the theme's colorSecondaryDark.
            view.addSpan(new DotSpan(5, AppearanceManager.getInstance(host).resolveThemeAttribute(R.attr.colorSecondaryDark)));
        }
    }
}

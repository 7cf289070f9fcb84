/*
 * Runs the app's main screen. onCreate registers a receiver for timer replies, seeds the
 * recipes-in-progress map from stored timers, starts the repository and billing, and adds five
 * page fragments in one immediate transaction with only the cookbooks page visible. Navigation
 * only swaps which fragment is shown, and pageBeforeRecipe remembers where to return when the
 * recipe page closes. initPages wires the pages once, after both the cookbooks view and the user's
 * data exist. Timers start as service intents whose extras are keyed by TIMER_EXTRA, and a
 * preference flag marks a running timer for the back button to check.
 */
package com.zenverel.appk;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.zenverel.appk.common.PageType;
import com.zenverel.appk.common.TimerEntry;
import com.zenverel.appk.common.TimerServiceProvider;
import com.zenverel.appk.dialogs.AboutDialog;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.pages.CartFragment;
import com.zenverel.appk.pages.CookbooksFragment;
import com.zenverel.appk.pages.CookingFragment;
import com.zenverel.appk.pages.SavedFragment;
import com.zenverel.appk.pages.SearchFragment;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.zenverel.appk.services.TimerReceiver;
import com.zenverel.appk.services.TimerService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The main screen: hosts the five pages of {@link PageType} under one header and a bottom bar,
 * the running-timer widget, and starts the store of recipes, cookbooks, cart, lists and planner.
 */
public class LayoutManager extends BaseActivity {

    /**
     * Prefix for every extra name exchanged with the timer service and notification; for example,
     * the step travels as TIMER_EXTRA + "step".
     */
    private static final String TIMER_EXTRA = "appk_service:timer:";
    /**
     * Last activity created or resumed. onDestroy clears it only if it still points at the
     * destroyed activity, so callers of getInstance can get null.
     */
    private static LayoutManager instance;

    /**
     * Holds "timer:is_running", which startRecipeTimer sets and onBackPressed reads.
     */
    SharedPreferences timerPreferences;

    private CookingFragment cookingFragment;
    private SavedFragment savedFragment;
    private CookbooksFragment cookbooksFragment;
    private CartFragment cartFragment;
    private SearchFragment searchFragment;
    /**
     * Exactly one of the five fragments is visible at a time, and showPage hides this one before
     * it shows another.
     */
    private Fragment shownPage;
    /**
     * Page that closeRecipe returns to. It stays COOKBOOKS if the recipe page was never left from
     * elsewhere.
     */
    private PageType pageBeforeRecipe = PageType.COOKBOOKS;
    /**
     * Makes initPages do its work only once, however often it is called.
     */
    private boolean pagesInitialized;
    /**
     * Whether a recipe is loaded on the cooking page, so the pan button can bring it back.
     */
    private boolean recipeOpen;
    private TimerReceiver timerReceiver;
    /**
     * Maps recipe id to step. Insertion order is kept, and adding an id again replaces its step
     * without moving it in the order.
     */
    private final Map<String, Integer> recipesInProgress = new LinkedHashMap<>();

    public static LayoutManager getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the fragments and dialogs below are created, so code they run can already
        // reach this activity through getInstance.
        instance = this;
        AppearanceManager appearance = AppearanceManager.getInstance(this);
        // The theme has to be applied before setContentView, or the inflated views would not use
        // it.
        setTheme(appearance.getThemeResId());
        setContentView(R.layout.layout_manager);
        setRootLayout(findViewById(R.id.layout_manager_parent));
        timerPreferences = getSharedPreferences("timer", MODE_PRIVATE);
        appearance.applyThemeBackground();
        appearance.applyHeaderFont();
        applyFullscreen();

        // When the service answers the count request sent by showRunningTimers, this receiver
        // opens the timer list dialog with the reply intent.
        timerReceiver = new TimerReceiver(this);
        timerReceiver.setCountListener(intent -> DialogFactory.getInstance(this)
                .createTimerListDialog(getString(R.string.add_timer), intent));
        registerReceiver(timerReceiver, new IntentFilter("com.zenverel.appk.LayoutManager.out"));

        // Timers that finished while the app was away leave their recipe in progress.
        for (TimerEntry entry : TimerServiceProvider.getTimers(this))
            addRecipeInProgress(entry.getId(), entry.getStep());

        // hasUser stays false until the repository exists and has finished its first load, so
        // initPages does nothing before then.
        RecipeRepository.init(this);
        AboutDialog.connectBilling(this);

        cookingFragment = new CookingFragment();
        savedFragment = new SavedFragment();
        cartFragment = new CartFragment();
        searchFragment = new SearchFragment();
        cookbooksFragment = new CookbooksFragment();
        // The cookbooks page comes last: its view calls initPages, which needs the other views.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.pages_container, cookingFragment).hide(cookingFragment)
                .add(R.id.pages_container, savedFragment).hide(savedFragment)
                .add(R.id.pages_container, cartFragment).hide(cartFragment)
                .add(R.id.pages_container, searchFragment).hide(searchFragment)
                .add(R.id.pages_container, cookbooksFragment)
                .commitNow();
        // Matches the transaction above, where only the cookbooks fragment was left unhidden.
        shownPage = cookbooksFragment;
        appearance.applyPageLayout(this, PageType.COOKBOOKS);

        // setCookbooksPage has the View parameter so it can serve directly as a click listener.
        findViewById(R.id.book).setOnClickListener(this::setCookbooksPage);
        findViewById(R.id.list).setOnClickListener(v -> showPage(PageType.SAVED));
        findViewById(R.id.search).setOnClickListener(v -> showPage(PageType.SEARCH));
        findViewById(R.id.cart).setOnClickListener(v -> showPage(PageType.CART));
        findViewById(R.id.pan).setOnClickListener(v -> {
            // Back to the open recipe; on the recipe page itself, the recipes in progress to switch to.
            if (recipeOpen && shownPage != cookingFragment) openCookingPage(true);
            else DialogFactory.getInstance(this).newRecipePickerDialog();
        });
        findViewById(R.id.settings_btn).setOnClickListener(v -> DialogFactory.getInstance(this).newSettingsDialog());
        findViewById(R.id.menu_btn).setOnClickListener(v -> DialogFactory.getInstance(this).newAboutDialog());

        // Only a launch from the timer notification carries a recipe id. Any other launch makes
        // this a no-op.
        openTimerRecipe(getIntent());
    }

    /** The timer notification names the recipe and the step to open. */
    private void openTimerRecipe(Intent intent) {
        String recipeId = intent.getStringExtra(TIMER_EXTRA + "open_recipe");
        // A missing step extra falls back to step 0.
        if (recipeId != null)
            openRecipe(recipeId, intent.getIntExtra(TIMER_EXTRA + "step", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The LayoutManager shown again after a newer one is left is the one in use.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(timerReceiver);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * commitNow makes the fragment state match shownPage as soon as this returns. Choosing the
     * page already shown skips the transaction but still reapplies the page layout.
     */
    private void showPage(PageType type) {
        Fragment page = getPage(type);
        if (page != shownPage) {
            getSupportFragmentManager().beginTransaction().hide(shownPage).show(page).commitNow();
            shownPage = page;
        }
        AppearanceManager.getInstance(this).applyPageLayout(this, type);
    }

    /**
     * Any type not listed, COOKBOOKS included, maps to the cookbooks page.
     */
    private Fragment getPage(PageType type) {
        switch (type) {
            case COOKING: return cookingFragment;
            case SAVED: return savedFragment;
            case CART: return cartFragment;
            case SEARCH: return searchFragment;
            default: return cookbooksFragment;
        }
    }

    /**
     * Reverses getPage by testing every type. It falls back to COOKBOOKS if no fragment matches.
     */
    private PageType getShownPageType() {
        for (PageType type : PageType.values())
            if (getPage(type) == shownPage) return type;
        return PageType.COOKBOOKS;
    }

    public void setCookbooksPage(View view) {
        showPage(PageType.COOKBOOKS);
    }

    public void openCookingPage(boolean open) {
        // The return page is recorded only when arriving from another page. A call made while
        // already on the recipe page therefore does not overwrite it with COOKING.
        if (shownPage != cookingFragment) pageBeforeRecipe = getShownPageType();
        recipeOpen = open;
        showPage(PageType.COOKING);
    }

    public void openRecipe(String recipeId, int step) {
        // The loading overlay goes up here; this method does not take it down.
        setLoading(true);
        // The step is handed over before loadRecipe is called.
        cookingFragment.setPendingStep(step);
        cookingFragment.loadRecipe(recipeId);
    }

    public boolean isRecipeOpen() {
        return recipeOpen;
    }

    public void closeRecipe(View view) {
        recipeOpen = false;
        // Returns to the page recorded by openCookingPage, which is COOKBOOKS if none was
        // recorded.
        showPage(pageBeforeRecipe);
    }

    public void openCreatePage() {
        startActivity(new Intent(this, com.zenverel.appk.pages.CreatePage.class));
    }

    /** True once the signed-in user's document has been read. */
    public boolean hasUser() {
        return RecipeRepository.getInstance() != null && !RecipeRepository.getInstance().isFirstLoad();
    }

    /** Wires the pages once both their views and the user's data exist, whichever comes last. */
    public void initPages() {
        // An early return leaves the flag unset, so a later call can still do the work once the
        // missing piece exists.
        if (pagesInitialized || !hasUser() || cookbooksFragment.getView() == null)
            return;
        // Set before the wiring calls, so a call to initPages made from inside them returns at
        // once.
        pagesInitialized = true;
        RecipeRepository.getInstance().updateCookbookViews();
        cookbooksFragment.loadCountryButtons();
        savedFragment.setupViews();
        cartFragment.setupListeners();
        searchFragment.initSearchHeader();
    }

    public CookingFragment getDetailPage() {
        return cookingFragment;
    }

    public CookbooksFragment getOverviewPage() {
        return cookbooksFragment;
    }

    public SavedFragment getTabsPage() {
        return savedFragment;
    }

    public SearchFragment getPageNavigator() {
        return searchFragment;
    }

    public AppearanceManager getServiceHelper() {
        return AppearanceManager.getInstance(this);
    }

    public TimerReceiver getTimerReceiver() {
        return timerReceiver;
    }

    public Map<String, Integer> getRecipesInProgress() {
        return recipesInProgress;
    }

    /**
     * The step for an id already present is overwritten.
     */
    public void addRecipeInProgress(String recipeId, int step) {
        recipesInProgress.put(recipeId, step);
    }

    public void startRecipeTimer(RecipeItem recipe, int notificationsCount, CookTime time, int step, String action) {
        // The service receives the state CREATE, the duration split into hours, minutes and
        // seconds, and the step and action.
        Intent intent = new Intent(this, TimerService.class);
        intent.putExtra(TIMER_EXTRA + "state", TimerReceiver.TimerState.CREATE.toString());
        intent.putExtra(TIMER_EXTRA + "recept_id", recipe.getTitle());
        intent.putExtra(TIMER_EXTRA + "recept_name", recipe.getSubtitle());
        intent.putExtra(TIMER_EXTRA + "hod", time.getHours());
        intent.putExtra(TIMER_EXTRA + "min", time.getMinutes());
        intent.putExtra(TIMER_EXTRA + "sec", time.getSeconds());
        intent.putExtra(TIMER_EXTRA + "notificationsCount", notificationsCount);
        intent.putExtra(TIMER_EXTRA + "step", step);
        intent.putExtra(TIMER_EXTRA + "action", action);
        intent.putExtra(TIMER_EXTRA + "current", true);
        startService(intent);
        // The flag is set right after the start request, without waiting for the service. apply
        // writes it to disk in the background.
        timerPreferences.edit().putBoolean("timer:is_running", true).apply();
    }

    /** The service answers a count request with its timers, which the count listener shows. */
    public void showRunningTimers() {
        // Sent as a broadcast on the "in" action. Only the service's reply on the "out" action
        // reaches timerReceiver.
        Intent request = new Intent("com.zenverel.appk.LayoutManager.in");
        request.putExtra(TIMER_EXTRA + "state", TimerReceiver.TimerState.COUNT_REQUEST.toString());
        sendBroadcast(request);
    }

    public void setTimerCoordinatorVisibility(int visibility) {
        // The blur layer and the widget layout are always shown or hidden together.
        findViewById(R.id.timer_widget_blur).setVisibility(visibility);
        findViewById(R.id.outer_layout).setVisibility(visibility);
    }

    public void applyFullscreen() {
        // Only ever adds the flag; nothing in this class clears it.
        if (AppearanceManager.getInstance(this).isFullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showProFeatureDialog() {
        DialogFactory.getInstance(this).newAboutDialog();
    }

    @Override
    public void setLoading(boolean isLoading) {
        findViewById(R.id.layout_manager_loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: any overlay first, then the page's inner state, then a running
        // timer, and only then the default exit. Example: on the search page in a mode other than
        // NAVIGATION, Back returns the page to NAVIGATION.
        if (closeTopOverlay()) return;
        if (shownPage == cookingFragment) {
            closeRecipe(null);
        } else if (shownPage == searchFragment && searchFragment.getMode() != SearchFragment.SearchMode.NAVIGATION) {
            searchFragment.setMode(SearchFragment.SearchMode.NAVIGATION);
        } else if (shownPage == savedFragment && savedFragment.getTab() != SavedFragment.SavedTab.NAVIGATION) {
            savedFragment.setTab(SavedFragment.SavedTab.NAVIGATION);
        } else if (shownPage == cookbooksFragment && cookbooksFragment.getSelectedCookbook() != null) {
            cookbooksFragment.showHomeLists();
        } else if (timerPreferences.getBoolean("timer:is_running", false)) {
            // While a timer runs, Back asks about cancelling it instead of leaving.
            new TimerRunningDialog(this, this, getString(R.string.cancel_timer), getString(R.string.cancel_timer_body), null);
        } else {
            super.onBackPressed();
        }
    }
}

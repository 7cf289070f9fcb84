/*
 * Shows a vertically scrolling list in one of three modes: a local list of RecipeItem entries
 * paged five at a time, a Firestore Query paged five documents at a time, or a fixed list of
 * ContentHeader sections. Each public setter calls init on first use, removes any pending scroll
 * listener, clears the list, and adds a spacer header and an optional heading before filling rows.
 * Paging works by installing a scroll-changed listener after each page. That listener loads the
 * next page once the viewport nears the list's bottom, and it is removed before every load. Recipe
 * rows come from one inflated layout, filled from RecipeRepository and Firestore, with Glide
 * loading the icon; banner ads can be placed between rows.
 */
package com.zenverel.appk.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.ingredients.CookbookCategory;
import com.zenverel.appk.ingredients.ContentHeader;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.Cookbook;
import com.zenverel.appk.ingredients.RecipeItem;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;

public class ScrollableView extends ScrollView {
    /**
     * Set by init to the view returned by inflating into this view; the paging check reads its
     * height and scroll offset.
     */
    private ScrollableView content;
    private ScrollView scrollView;
    private LinearLayout recipeList;
    private LayoutManager manager;
    private ArrayList<RecipeItem> recipes;
    /**
     * The one paging listener currently registered, if any. Each load removes it first, so at most
     * one page request is pending and an old listener cannot append the same page twice.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Counts rows added since the last ad. The setters never reset it, so ad spacing carries over
     * from one list to the next.
     */
    int itemCount = 0;
    private boolean showAds;
    private OnRecipeRemovedFromListListener listRemovedListener;
    private OnRecipeRemovedFromPlannerListener plannerRemovedListener;
    /**
     * Holds the fifth document of the last full query page, used as the startAfter cursor. It is
     * null after setQuery and after a short page, which ends paging.
     */
    private DocumentSnapshot lastItem;

    /**
     * Called when a row's close button is pressed while this view shows a list; receives the
     * recipe id and the filter selected in the tabs page.
     */
    @FunctionalInterface
    public interface OnRecipeRemovedFromListListener {
        void onRecipeRemoved(String item, String listName);
    }
    /**
     * Planner variant of the removal callback, receiving the recipe id and the date selected in
     * the tabs page.
     */
    @FunctionalInterface
    public interface OnRecipeRemovedFromPlannerListener {
        void onRecipeRemoved(String item, CalendarDay day);
    }

    public ScrollableView(Context context) {
        super(context);
    }
    public ScrollableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds a full-width banner ad inside a layout with 5dp vertical margins; the ad request
     * starts at once, so the ad can appear after the row is already shown.
     */
    private LinearLayout createAdLayout() {
        LinearLayout ad = new LinearLayout(manager);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = AppearanceManager.dpToPx(5, manager);
        params.setMargins(0, padding, 0, padding);
        ad.setLayoutParams(params);
        AdView mAdView = new AdView(manager);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        // MobileAds is initialized on each ad creation with an empty completion callback, and
        // loadAd below does not wait for it.
        MobileAds.initialize(manager, initializationStatus -> {
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        ad.addView(mAdView);
        return ad;
    }
    /**
     * Builds one recipe row in two stages. Name, cookbook code and category are set at once from
     * RecipeRepository. Difficulty, time, like and cooked counts and the icon are filled later by
     * an asynchronous Firestore fetch of the document keyed by the recipe's title. Until that
     * fetch completes, or if it fails or has no result, those views keep the layout's defaults.
     */
    private LinearLayout createRecipeLayout(RecipeItem currentRecipe) {
        LinearLayout custom = (LinearLayout) LayoutInflater.from(manager)
                .inflate(R.layout.scroll_style_recipe_view, null);
        final Cookbook recipeCookbook = RecipeRepository.getInstance().findCookbook(currentRecipe.getImage());
        // category may be null; the category line then shows the raw getNote value instead of a
        // category name.
        final CookbookCategory category = RecipeRepository.getInstance().findCategory(recipeCookbook.getName(), currentRecipe.getNote());
        Note name = custom.findViewById(R.id.scrollable_view_name);
        name.setText(currentRecipe.getSubtitle());
        Note cookbook = custom.findViewById(R.id.scrollable_view_cookbook);
        cookbook.setText(recipeCookbook.getCode());
        cookbook.setNoteType(Note.NoteType.CONTENT);
        cookbook.setBold(true);
        Note recipeCategory = custom.findViewById(R.id.scrollable_view_category);
        recipeCategory.setText(category == null ? currentRecipe.getNote() : category.getName());
        recipeCategory.setNoteType(Note.NoteType.CONTENT);
        final LinearLayout diff = custom.findViewById(R.id.scrollable_view_difficulty);
        final Note time = custom.findViewById(R.id.scrollable_view_time);
        final Note cook = custom.findViewById(R.id.scrollable_view_cooked_count);
        final ImageView cookIcon = custom.findViewById(R.id.scrollable_view_cooked_icon);
        final Note like = custom.findViewById(R.id.scrollable_view_liked_count);
        final ImageView likeIcon = custom.findViewById(R.id.scrollable_view_liked_icon);

        final ImageView icon = custom.findViewById(R.id.scrollable_view_icon);

        // The callback runs after this row has been returned and added. It may therefore write
        // into views already on screen, or into a row the close button has already removed.
        RecipeRepository.getDb().collection("recepty")
                .document(currentRecipe.getTitle())
                .get()
                .addOnCompleteListener(doc -> {
                    if(doc.isSuccessful()) {
                        if(doc.getResult() != null) {
                            final DocumentSnapshot ritem = doc.getResult();
                            diff.removeAllViews();
                            int difficulty = 0;
                            // A missing or non-numeric difficulty draws a rating of 0; for
                            // example, "3" draws 3 and "hard" draws 0.
                            Object temp = ritem.get("difficulty");
                            if (temp != null) {
                                try {
                                    difficulty = Integer.parseInt(temp.toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            AppearanceManager.drawKnifeRating(difficulty, diff, manager);
                            CookTime cookTime = new CookTime(ritem.getString("time"));
                            time.setText(AppearanceManager.formatDuration(cookTime.getHours(), cookTime.getMinutes(), manager));
                            // A missing liked list counts as zero likes and as not liked by the
                            // current user; the cooked list below is handled the same way.
                            ArrayList<String> liked = (ArrayList<String>) ritem.get("liked");
                            if (liked == null)
                                liked = new ArrayList<>();
                            int count = 0;
                            try {
                                count = liked.size();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            boolean uLike = false;
                            try {
                                // If the settings lookup fails, the row shows "not liked".
                                uLike = liked.contains(AppearanceManager.getInstance(manager).getUserId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String likedText;
                            if (uLike) {
                                likeIcon.setImageResource(R.mipmap.done);
                                likedText = getResources().getString(R.string.Liked, count);
                            } else {
                                likeIcon.setImageResource(R.mipmap.like);
                                likedText = getResources().getString(R.string.Like, count);
                            }
                            like.setText(likedText);
                            ArrayList<String> cooked = (ArrayList<String>) ritem.get("cooked");
                            if (cooked == null)
                                cooked = new ArrayList<>();
                            int cCount = 0;
                            try {
                                cCount = cooked.size();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            boolean uCooked = false;
                            try {
                                uCooked = cooked.contains(AppearanceManager.getInstance(manager).getUserId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String cookedText;
                            if (uCooked) {
                                cookIcon.setImageResource(R.mipmap.done);
                                cookedText = getResources().getString(R.string.cooked, cCount);
                            } else {
                                cookIcon.setImageResource(R.mipmap.diff);
                                cookedText = getResources().getString(R.string.not_cooked,cCount);
                            }
                            cook.setText(cookedText);
                            // A missing or empty image path loads the bundled logo. Otherwise the
                            // path is resolved under recipes/ in Firebase Storage and the
                            // circle-cropped image loads once the URL arrives. A failed URL lookup
                            // runs no callback, so the icon keeps its default.
                            Object imagePath = ritem.get("image");
                            if(imagePath == null || imagePath.toString().isEmpty()) {
                                Glide.with(manager).load(R.drawable.logo).apply(RequestOptions.circleCropTransform()).into(icon);
                            } else {
                                FirebaseStorage.getInstance().getReference().child("recipes/" + imagePath.toString()).getDownloadUrl().addOnSuccessListener(uri -> {
                                    Glide.with(manager).load(uri.toString()).apply(RequestOptions.circleCropTransform()).into(icon);
                                });
                            }
                        }
                    }
                });

        // The title used to open the recipe is the same key used for the document fetch above.
        custom.setOnClickListener(v->{
            manager.openRecipe(currentRecipe.getTitle(), 0);
        });
        // Each removal listener shows the close button. If both are set, the list listener's
        // handler is set last and replaces this one, because a view holds only one click listener.
        if(plannerRemovedListener != null) {
            custom.findViewById(R.id.close).setVisibility(VISIBLE);
            custom.findViewById(R.id.close).setOnClickListener(v -> {
                plannerRemovedListener.onRecipeRemoved(currentRecipe.getTitle(), manager.getTabsPage().getSelectedDate());
                // Only the row view is removed; the recipes field and the paging position stay as
                // they were.
                recipeList.removeView(custom);
            });
        }
        if(listRemovedListener != null){
            custom.findViewById(R.id.close).setVisibility(VISIBLE);
            custom.findViewById(R.id.close).setOnClickListener(v -> {
                listRemovedListener.onRecipeRemoved(currentRecipe.getTitle(), manager.getTabsPage().getSelectedFilter());
                recipeList.removeView(custom);
            });
        }
        return custom;
    }
    /**
     * Builds a tappable section row: the section's listener covers the whole row, the bold title
     * takes all spare width through weight 1, and a 30dp icon sits at the right.
     */
    private LinearLayout createSectionLayout(ContentHeader sectionItem) {
        LinearLayout custom = new LinearLayout(manager);
        int padding = AppearanceManager.dpToPx(5, manager);
        custom.setPadding(padding,padding,padding,padding);
        custom.setOnClickListener(sectionItem.getListener());
        custom.setBackgroundResource(R.drawable.divider);
        custom.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The side margins are twice the 5dp padding, while top and bottom use the padding itself.
        params.setMargins(padding*2, padding, padding*2, padding);
        custom.setLayoutParams(params);
        Note title = new Note(manager);
        title.setText(sectionItem.getSubtitle());
        // The title is two units above the user's font size; for example, 16 becomes 18.
        int size = AppearanceManager.getInstance(manager).getFontSize() +2;
        title.setTextSize(size);
        title.setBold(true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        custom.addView(title);

        ImageView imageView = new ImageView(manager);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(AppearanceManager.dpToPx(30, manager)
                ,AppearanceManager.dpToPx(30, manager)));
        // section icon resource
        imageView.setImageResource(2131230903);
        // A section with an empty subtitle gets no icon, leaving only an empty title in the row.
        if(!sectionItem.getSubtitle().isEmpty())
            custom.addView(imageView);

        return custom;
    }
    /**
     * Same row as createRecipeLayout, but filled at once from a document that was already fetched.
     * The value of document.getId() is the lookup key for the local recipe and the id passed to the
     * removal listeners.
     */
    private LinearLayout createRecipeLayoutFromDocument(DocumentSnapshot document) {
        // The document id must match a recipe in RecipeRepository, because the name, cookbook and
        // category below are read from that local item.
        final RecipeItem currentRecipe = RecipeRepository.getInstance().findRecipe(document.getId());

        LinearLayout custom = (LinearLayout) LayoutInflater.from(manager)
                .inflate(R.layout.scroll_style_recipe_view, null);
        final Cookbook recipeCookbook = RecipeRepository.getInstance().findCookbook(currentRecipe.getImage());
        final CookbookCategory category = RecipeRepository.getInstance().findCategory(currentRecipe.getImage(), currentRecipe.getNote());
        Note name = custom.findViewById(R.id.scrollable_view_name);
        name.setText(currentRecipe.getSubtitle());
        Note cookbook = custom.findViewById(R.id.scrollable_view_cookbook);
        // When no cookbook is found, the raw getImage value is shown in place of a cookbook code.
        cookbook.setText(recipeCookbook == null ? currentRecipe.getImage() : recipeCookbook.getCode());
        cookbook.setNoteType(Note.NoteType.CONTENT);
        cookbook.setBold(true);
        Note recipeCategory = custom.findViewById(R.id.scrollable_view_category);
        recipeCategory.setText(category == null ? currentRecipe.getNote() : category.getName());
        recipeCategory.setNoteType(Note.NoteType.CONTENT);
        final LinearLayout diff = custom.findViewById(R.id.scrollable_view_difficulty);
        final Note time = custom.findViewById(R.id.scrollable_view_time);
        final Note cook = custom.findViewById(R.id.scrollable_view_cooked_count);
        final ImageView cookIcon = custom.findViewById(R.id.scrollable_view_cooked_icon);
        final Note like = custom.findViewById(R.id.scrollable_view_liked_count);
        final ImageView likeIcon = custom.findViewById(R.id.scrollable_view_liked_icon);

        final ImageView icon = custom.findViewById(R.id.scrollable_view_icon);

        // Unlike createRecipeLayout, these fields come straight from the already fetched document.
        // The row is complete when returned, except for the icon, which waits on the Storage URL
        // lookup.
        diff.removeAllViews();
        int difficulty = 0;
        Object temp = document.get("difficulty");
        if (temp != null) {
            try {
                difficulty = Integer.parseInt(temp.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppearanceManager.drawKnifeRating(difficulty, diff, manager);
        CookTime cookTime = new CookTime(document.getString("time"));
        time.setText(AppearanceManager.formatDuration(cookTime.getHours(), cookTime.getMinutes(), manager));
        ArrayList<String> liked = (ArrayList<String>) document.get("liked");
        if (liked == null)
            liked = new ArrayList<>();
        int count = 0;
        try {
            count = liked.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean uLike = false;
        try {
            uLike = liked.contains(AppearanceManager.getInstance(manager).getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String likedText;
        if (uLike) {
            likeIcon.setImageResource(R.mipmap.done);
            likedText = getResources().getString(R.string.Liked, count);
        } else {
            likeIcon.setImageResource(R.mipmap.like);
            likedText = getResources().getString(R.string.Like, count);
        }
        like.setText(likedText);
        ArrayList<String> cooked = (ArrayList<String>) document.get("cooked");
        if (cooked == null)
            cooked = new ArrayList<>();
        int cCount = 0;
        try {
            cCount = cooked.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean uCooked = false;
        try {
            uCooked = cooked.contains(AppearanceManager.getInstance(manager).getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String cookedText;
        if (uCooked) {
            cookIcon.setImageResource(R.mipmap.done);
            cookedText = getResources().getString(R.string.cooked, cCount);
        } else {
            cookIcon.setImageResource(R.mipmap.diff);
            cookedText = getResources().getString(R.string.not_cooked,cCount);
        }
        cook.setText(cookedText);
        Object imagePath = document.get("image");
        if(imagePath == null || imagePath.toString().isEmpty()) {
            Glide.with(manager).load(R.drawable.logo).apply(RequestOptions.circleCropTransform()).into(icon);
        } else {
            FirebaseStorage.getInstance().getReference().child("recipes/" + imagePath.toString()).getDownloadUrl().addOnSuccessListener(uri -> {
                Glide.with(manager).load(uri.toString()).apply(RequestOptions.circleCropTransform()).into(icon);
            });
        }

        custom.setOnClickListener(v->{
            manager.openRecipe(currentRecipe.getTitle(), 0);
        });
        if(plannerRemovedListener != null) {
            custom.findViewById(R.id.close).setVisibility(VISIBLE);
            custom.findViewById(R.id.close).setOnClickListener(v -> {
                // Removal reports document.getId(), the same key used above to look up the local
                // recipe.
                plannerRemovedListener.onRecipeRemoved(document.getId(), manager.getTabsPage().getSelectedDate());
                recipeList.removeView(custom);
            });
        }
        if(listRemovedListener != null){
            custom.findViewById(R.id.close).setVisibility(VISIBLE);
            custom.findViewById(R.id.close).setOnClickListener(v -> {
                listRemovedListener.onRecipeRemoved(document.getId(), manager.getTabsPage().getSelectedFilter());
                recipeList.removeView(custom);
            });
        }
        return custom;
    }


    /**
     * Builds a centered bold heading, used for list titles, info lines and the empty placeholder;
     * its top margin is twice the 5dp used on the other sides.
     */
    private LinearLayout createTitleLayout(String tTitle){

        LinearLayout custom = new LinearLayout(manager);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = AppearanceManager.dpToPx(5, manager);
        params.setMargins(margin, margin * 2, margin, margin);
        custom.setLayoutParams(params);
        custom.setGravity(Gravity.CENTER);
        Note title = new Note(manager);
        title.setText(tTitle);
        // Three units above the user's font size, one more than a section title.
        int fontSize = AppearanceManager.getInstance(manager).getFontSize() + 3;
        title.setTextSize(fontSize);
        title.setTextColor(AppearanceManager.getInstance(manager).resolveThemeAttribute(R.attr.colorSecondaryDark));
        title.setBold(true);
        custom.addView(title);
        return custom;
    }

    /**
     * Builds a card whose text is the message parsed as HTML, with 10dp margins and padding and
     * black text whatever the theme.
     */
    private CardView createMessageCard(String message) {
        CardView card = new CardView(manager);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = AppearanceManager.dpToPx(10, manager);
        cardParams.setMargins(padding, padding, padding, padding);
        card.setLayoutParams(cardParams);
        card.setPadding(padding, padding, padding, padding);
        Note text = new Note(manager);
        text.setText(message);
        text.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(padding*2, padding, padding*2, 0);
        text.setLayoutParams(textParams);
        // This replaces the plain text set above with parsed HTML. API 24 and later use the
        // flag-taking fromHtml; older versions use the single-argument form.
        text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(message));
        card.addView(text);
        return card;
    }


    /**
     * Appends up to five entries starting at pos. When the list has run out it adds a 50dp footer;
     * otherwise it installs a scroll listener that loads from the next index.
     */
    private void loadRecipes(int pos) {
        // Removed first so the listener that triggered this call cannot fire again and request the
        // same page.
        if(scrollListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        // Returns with no change when no list was set or when pos is past the end of a non-empty
        // list. An empty list passes through so it can show the empty heading.
        if(recipes == null || (pos >= recipes.size() && !recipes.isEmpty()))
            return;
        if(recipes.isEmpty()){
            LinearLayout empty = createTitleLayout(manager.getString(R.string.empty));
            recipeList.addView(empty);
        }
        else {
            // Example: with 12 recipes, pages cover indices 0-4, 5-9 and 10-11. On the third call
            // end is 15, larger than 12, so the footer is added and no listener is installed. With
            // exactly 10 recipes, end 10 is not larger than 10, so a listener is installed and the
            // next call returns at the early check.
            int end = pos + 5;
            for(int i = pos; i < Math.min(recipes.size(), end); i++){
                final RecipeItem entry = recipes.get(i);
                ViewGroup layout = null;
                // The entry's title picks the row type: "0" makes a heading and "message" an HTML
                // card, both using getSubtitle as text. Any other title is treated as a recipe id.
                switch (entry.getTitle()){
                    case "0":
                        layout = createTitleLayout(entry.getSubtitle());
                        break;
                    case "message":
                        layout = createMessageCard(entry.getSubtitle());
                        break;
                    default:
                        layout = createRecipeLayout(entry);
                        break;
                }
                recipeList.addView(layout);
                itemCount++;
                // itemCount must exceed 5, so six rows pass before an ad is inserted, and the
                // counter then restarts at 0.
                if(itemCount > 5 && showAds) {
                    recipeList.addView(createAdLayout());
                    itemCount = 0;
                }
            }
            if(end > recipes.size()) {
                LinearLayout footer = new LinearLayout(manager);
                footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        AppearanceManager.dpToPx(50, manager)));
                recipeList.addView(footer);
            }
            else {
                // Fires when the viewport's bottom edge (height plus scroll offset) comes within
                // 10 pixels of the list's bottom. For example, with height 1000 and scroll 1500,
                // it fires once the list's bottom is at most 2510.
                scrollListener = () -> {
                    if (content.getHeight() + content.getScrollY()
                            >= recipeList.getBottom() - 10) {
                        loadRecipes(end);
                    }
                };
                scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }
    }
    /**
     * Fetches the next five documents of query and appends one recipe row per document, with the
     * same ad spacing as loadRecipes. The page's fifth document becomes the cursor for the next
     * page.
     */
    private void loadQuery(Query query) {
        // Removing the listener before the request means scrolling while a fetch is pending cannot
        // start a second fetch of the same page.
        if(scrollListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        query
                .limit(5L)
                .get()
                .addOnCompleteListener(task -> {
                    // A failed task, a missing result or an empty document list shows the "empty"
                    // heading, unless a full page came before (lastItem set), where the list simply ends.
                    if(!task.isSuccessful() || task.getResult() == null || task.getResult().getDocuments().isEmpty()){
                        if(lastItem == null)
                            recipeList.addView(createTitleLayout(manager.getString(R.string.empty)));
                    } else {
                        // Because of limit(5), a size of at least 5 means a full page. With
                        // exactly 10 results, a third fetch returns nothing; lastItem is still set
                        // then, so neither the empty heading nor a footer is added.
                        lastItem = task.getResult().getDocuments().size() >= 5 ? task.getResult().getDocuments().get(4) : null;
                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            LinearLayout temp = createRecipeLayoutFromDocument(document);
                            recipeList.addView(temp);
                            itemCount++;
                            if (itemCount > 5 && showAds) {
                                recipeList.addView(createAdLayout());
                                itemCount = 0;
                            }
                        }
                        if(lastItem != null) {
                            scrollListener = () -> {
                                if (content.getHeight() + content.getScrollY() >= recipeList.getBottom() - 10) {
                                    // Each follow-up query is the original query plus startAfter,
                                    // and loadQuery applies limit(5) to it again.
                                    loadQuery(query.startAfter(lastItem));
                                }
                            };
                            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
                        } else {
                            LinearLayout footer = new LinearLayout(manager);
                            footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    AppearanceManager.dpToPx(50, manager)));
                            recipeList.addView(footer);
                        }
                    }
        });
    }

    /**
     * Binds to the LayoutManager, which is also the Context for every view built here. It inflates
     * the layout into this view and finds the inner scroll view and list, then adds an empty
     * heading that any setter clears.
     */
    public void init(LayoutManager manager){
        this.manager = manager;
        // Inflating with this view as root returns the root, so content refers to this same view.
        content = (ScrollableView) inflate(manager, R.layout.scrollable_view, this);
        scrollView = content.findViewById(R.id.scrollable_view_scroll);
        recipeList = content.findViewById(R.id.scrollable_view_list);
        recipeList.addView(createTitleLayout(manager.getString(R.string.empty)));
    }

    /**
     * Shows a Firestore query. The manager argument is used only on the first setter call; later
     * calls keep the one bound by init.
     */
    public void setQuery(Query query, String info, boolean showAds, LayoutManager manager){
        if(this.manager == null)
            init(manager);
        if(scrollListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }

        this.showAds = showAds;
        // Clearing the cursor lets an empty first page show the empty heading.
        lastItem = null;
        recipeList.removeAllViews();

        LinearLayout header = new LinearLayout(manager);
        // The spacer is a quarter of the content height, using integer division, plus 50dp; for
        // example, a height of 1602 gives 400 pixels plus 50dp.
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (Math.round(AppearanceManager.getContentHeight(manager))/4
                        + AppearanceManager.dpToPx(50, manager))));
        recipeList.addView(header);
        if(!info.isEmpty()) {
            LinearLayout t = createTitleLayout(info);
            recipeList.addView(t);
        }
        recipeList.scrollTo(0,0);
        loadQuery(query);
    }

    /**
     * Shows a fixed list of section rows under a heading, followed by a footer. Nothing is paged,
     * so the old scroll listener is only removed and no new one is added.
     */
    public void setSections(ArrayList<ContentHeader> sections, String title, LayoutManager manager){
        if(this.manager == null)
            init(manager);
        if(scrollListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        recipeList.removeAllViews();

        LinearLayout header = new LinearLayout(manager);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (Math.round(AppearanceManager.getContentHeight(manager))/4
                        + AppearanceManager.dpToPx(50, manager))));
        recipeList.addView(header);
        recipeList.scrollTo(0,0);
        //add list title
        LinearLayout tLayout = createTitleLayout(title);
        recipeList.addView(tLayout);
        for(ContentHeader section: sections) {
            LinearLayout sectionLayout = createSectionLayout(section);
            recipeList.addView(sectionLayout);
        }
        LinearLayout footer = new LinearLayout(manager);
        footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AppearanceManager.dpToPx(50, manager)));
        recipeList.addView(footer);
    }
    /**
     * Shows a local recipe list. The passed list itself is kept, so later page loads read whatever
     * it holds at that time; rows render from index 0.
     */
    public void setRecipes(ArrayList<RecipeItem> recipes, String info, boolean showAds, LayoutManager manager){
        if(this.manager == null)
            init(manager);
        if(scrollListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        this.recipes = recipes;
        this.showAds = showAds;
        recipeList.removeAllViews();

        LinearLayout header = new LinearLayout(manager);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (Math.round(AppearanceManager.getContentHeight(manager))/4
                        + AppearanceManager.dpToPx(50, manager))));
        recipeList.addView(header);
        if(!info.isEmpty()) {

            LinearLayout t = createTitleLayout(info);
            recipeList.addView(t);
        }
        recipeList.scrollTo(0,0);
        loadRecipes(0);
    }

    /**
     * Set this before rows are built, since each row checks the listeners when it is created; rows
     * already shown keep their close buttons as they were.
     */
    public void setOnRecipeRemovedFromList(OnRecipeRemovedFromListListener listener) {
        listRemovedListener = listener;
    }
    /**
     * Like the list listener, this applies only to rows built after it is set.
     */
    public void setOnRecipeRemovedFromPlanner(OnRecipeRemovedFromPlannerListener listener) {
        plannerRemovedListener = listener;
    }
}

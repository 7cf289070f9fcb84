/*
 * A paged table widget that inflates the pageable_view layout (header, content area, page number,
 * previous and next links) and fills the content area with one page of rows built from a list of
 * items. initialize must run first: it looks up the views and takes itemsPerPage from
 * AppearanceManager. showItems, showShoppingList and setEmptyContent then replace the data and
 * call refreshPage or padWithBlankRows, which rebuild the content area so a page never has fewer
 * than itemsPerPage rows. Paging comes from click listeners on the links and from one shared touch
 * listener that drags the page sideways and, on release, runs nextAction or previousAction. Static
 * builders make shopping and nutrient rows for other screens without an instance, and showTutorial
 * inflates its own preview of fading placeholder rows.
 */
package com.zenverel.appk.components;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.BaseItem;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.ContentHeader;
import com.zenverel.appk.ingredients.IngredientList;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.ingredients.NutrientValue;
import com.zenverel.appk.pages.TutorialPage;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;

/**
 * The fields below are shared by every row's touch listener and by refreshPage; pressed,
 * touchDownX, lastDragX, swipeDirection and swipeLocked carry one gesture from ACTION_DOWN to
 * ACTION_UP, so only one gesture at a time is tracked.
 */
public class PageableView extends LinearLayout {

    /**
     * Loaded in initialize from divider_focus_animation and started on every ACTION_DOWN; it stays
     * null before initialize, which is why the listener checks it.
     */
    private TransitionDrawable transition;
    /**
     * Informace, zda je položka zmáčknuta (na ACTION_DOWN bylo volání, ale na ACTION_UP ještě ne)
     */
    boolean pressed = false;
    /**
     * Kořenový layout nafouknutý z pageable_view
     */
    LinearLayout pageLayout;
    /**
     * TextView reprezentující název tabulky
     */
    TextView header;
    /**
     * LinearLayout reprezentující jednotlivé položky na stránce
     */
    LinearLayout contentLayout;
    /**
     * LinearLayout reprezentující odkaz na další stránku
     */
    LinearLayout nextPage;
    /**
     * LinearLayout reprezentující odkaz na předchozí stránku
     */
    LinearLayout previousPage;
    /**
     * Poslední posun stránky při tažení
     */
    private float lastDragX;
    /**
     * Pořadí položky v návodu, určuje délku animace barvy
     */
    int tutorialStep;
    /**
     * Aktuální stránka
     */
    int pageIndex;
    /**
     * Počet stránek zobrazovaných položek
     */
    int pageCount;
    /**
     * Maximální počet položek na jedné stránce
     */
    int itemsPerPage = 15;
    /**
     * Určuje, zda se nadpisy zobrazují s okraji místo rovnoměrného rozložení
     */
    boolean compactMode = true;
    /**
     * Položky zobrazované v tabulce
     */
    LinkedList<BaseItem> items;
    /**
     * Pozice X při zmáčknutí
     */
    float touchDownX = 0;
    /**
     * Směr tažení stránky
     */
    private SwipeDirection swipeDirection = SwipeDirection.NONE;
    /**
     * ACTION_DOWN and ACTION_UP clear this flag; while it is true, ACTION_MOVE holds the page at
     * translation 0 and decides no swipe direction.
     */
    boolean swipeLocked = false;
    /**
     * Set by refreshPage only when a later page exists (it advances pageIndex and refreshes),
     * otherwise null; a left swipe runs it on release.
     */
    private Action nextAction;
    /**
     * Mirror of nextAction: set only when pageIndex is above 0, and run by a right swipe on
     * release.
     */
    private Action previousAction;
    /**
     * One timer thread serves every press's removal task, so presses leave no threads behind.
     */
    private static final Timer REMOVAL_TIMER = new Timer(true);
    /**
     * Activity hosting the table, used for AppearanceManager lookups, strings and dialogs.
     */
    LayoutManager layoutManager;
    /**
     * Stored by both constructors and used to create rows and inflate the layout, while
     * layoutManager supplies strings, drawables and AppearanceManager lookups.
     */
    Context context;

    /**
     * NONE until a drag is longer than 150 px; LEFT means the finger moved left and leads to the
     * next page, RIGHT to the previous one.
     */
    private enum SwipeDirection {LEFT, RIGHT, NONE}

        /**
         * A no-argument callback, so page navigation can be stored in a field and cleared to null
         * when no neighbour page exists.
         */
        @FunctionalInterface
    private interface Action {void run();}

    /**
     * Konstruktor definice tabulky
     * @param context obecný kontext aplikace
     */
    public PageableView(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Like the single-argument constructor it only stores the context; no view fields are set
     * until initialize or showTutorial runs.
     */
    public PageableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Vytvoří listener běžnou položku v tabulce
     * @param item položka aplikace
     * @param textColors výchozí barvy textu
     * @return nový listener definující chování položky na uživatelův input
     */
    private OnTouchListener createTouchListener(View view, Object item, ColorStateList textColors){
        // The listener consumes every event it sees, as each path returns true. view is the
        // TextView to recolor, item is checked for a Material to schedule removal, and textColors
        // is the colour to restore; buildBlankRow and initialize pass three nulls, so those
        // touches only drag the page.
        return (v, event) -> {

            // The page layout is looked up on each event; it is the view that gets translated,
            // lifted and animated, whichever child was touched.
            LinearLayout layout = pageLayout.findViewById(R.id.pageable_view_page);

            switch(event.getAction()) {

                // Na zmáčknutí změň barvu textu na zvýrazněnou, spusť přechod pozadí a naplánuj úlohu časovače
                case MotionEvent.ACTION_DOWN:
                    // 500 ms cross-fade of the divider drawable on every press.
                    if (transition != null)
                        transition.startTransition(500);
                    // textColors is non-null only for the name cell from buildItemRow, whose view
                    // is a TextView, so the cast runs only there and null listeners skip it.
                    if (textColors != null)
                        ((TextView) view)
                                .setTextColor(AppearanceManager.getInstance(layoutManager)
                                        .resolveThemeAttribute(R.attr.colorSecondaryLight));
                    // Each press starts a fresh gesture: lock released, direction cleared, and the
                    // down position kept as the origin for all drag distances.
                    swipeLocked = false;
                    swipeDirection = SwipeDirection.NONE;
                    touchDownX = event.getX();
                    pressed = true;
                    // Exact class comparison, so subclasses of Material schedule nothing; the task
                    // runs on the shared daemon timer 200 ms after the press and receives this
                    // listener, the touched view, the page layout and the material.
                    if (item != null && item.getClass() == Material.class) {
                        Material material = ((Material) item);
                        REMOVAL_TIMER.schedule(new ResourceRemovalTask(this, view, layout, material), 200);
                    }
                    // Reset on press so the first drag over 5 px in this gesture performs the lift
                    // below exactly once.
                    AppearanceManager.getInstance(layoutManager).setTransparentMode(false);
                    break;

                // Pohni stránkou a urči směr tažení
                case MotionEvent.ACTION_MOVE:
                    // Jestliže je stránka zamčena, neovlivňuj její polohu
                    if (swipeLocked) {
                        // A locked page is pinned back to 0 on both axes on every move.
                        layout.setTranslationX(0);
                        layout.setTranslationY(0);
                        break;
                    }
                    // Stránkou pohni jen tehdy, když se posun změnil o více než 5
                    float move = event.getX() - touchDownX;
                    // The page follows the finger only when the offset changed by more than 5 px
                    // since the last applied one; with down at 100, last offset 20 and the finger
                    // at 124, the offset is 24, the difference 4, so the page stays at 20.
                    if (Math.abs(move - lastDragX) > 5) {
                        layout.setTranslationX(event.getX() - touchDownX);
                        lastDragX = event.getX() - touchDownX;
                    }

                    // The same absolute distance feeds two thresholds: above 5 px the page lifts,
                    // above 150 px a swipe direction is chosen.
                    float absMove = Math.abs(event.getX() - touchDownX);

                    // Jestliže je tah delší než malá tolerance, změň pozadí a zvedni stránku
                    if (absMove > 5) {

                        // Transparent mode acts as a once-per-gesture guard: the first move past 5
                        // px sets the page background, elevation 10 and hides the divider, then
                        // sets the flag so later moves skip this until the next ACTION_DOWN clears
                        // it.
                        if (!AppearanceManager.getInstance(layoutManager).isTransparentMode()) {

                            layout.setBackgroundResource(R.drawable.pageable_view_page);
                            layout.setElevation(10);
                            AppearanceManager.getInstance(layoutManager).setTransparentMode(true);
                            // Searched from this widget, so it finds the divider inside the
                            // inflated layout.
                            findViewById(R.id.divider).setVisibility(INVISIBLE);

                            // Vrať barvu textu do výchozího stavu
                            if (textColors != null)
                                ((TextView) view).setTextColor(textColors);

                        }

                        // Cleared on every move so that coming back under 150 px cancels the
                        // swipe; down at 400, moving to 200 gives LEFT, returning to 300 gives
                        // NONE again.
                        swipeDirection = SwipeDirection.NONE;

                        // Jestliže je tah dostatečně dlouhý, urči jeho směr
                        if (absMove > 150) {

                            // x decreased means the finger went left; down at 400 and now at 240
                            // gives absMove 160, above 150, so LEFT and the next page on release.
                            if (touchDownX > event.getX()) swipeDirection = SwipeDirection.LEFT;

                            else if (touchDownX < event.getX()) swipeDirection = SwipeDirection.RIGHT;

                            else return true;

                        }
                    }
                    break;

                // Na uvolnění ukonči tah a spusť odpovídající akci
                case MotionEvent.ACTION_UP:
                    // Release always restores the original text colour, even if no drag happened.
                    if (textColors != null)
                        ((TextView) view).setTextColor(textColors);
                    swipeLocked = false;
                    pressed = false;
                    // The direction decided by the last ACTION_MOVE picks the outcome; with no
                    // move events it stays NONE from ACTION_DOWN.
                    switch (swipeDirection) {
                        case LEFT:
                            if (nextAction != null) {
                                // Slides from the current offset to minus the width of the touched
                                // view in 200 ms; the action runs right after the animation
                                // starts, so refreshPage rebuilds the rows during the slide.
                                TranslateAnimation animation = new TranslateAnimation(
                                        layout.getTranslationX(),
                                        v.getWidth() * -1, 0, 0);
                                animation.setDuration(200);
                                animation.setAnimationListener(new ResetSlideListener(this, layout));
                                layout.startAnimation(animation);
                                nextAction.run();
                                return true;
                            }
                            break;
                        case RIGHT:
                            // Same as LEFT but toward plus the width, running previousAction.
                            if (previousAction != null) {
                                TranslateAnimation animation = new TranslateAnimation(
                                        layout.getTranslationX(),
                                        v.getWidth(), 0, 0);
                                animation.setDuration(200);
                                animation.setAnimationListener(new ResetSlideListener(this, layout));
                                layout.startAnimation(animation);
                                previousAction.run();
                                return true;
                            }
                            break;
                        // A short drag or a cancelled swipe glides back from the current offset to
                        // 0 in 100 ms.
                        case NONE:
                            TranslateAnimation animation = new TranslateAnimation(
                                    layout.getTranslationX(), 0, 0, 0);
                            animation.setDuration(100);
                            animation.setAnimationListener(new ResetSlideListener(this, layout));
                            layout.startAnimation(animation);
                            return true;
                    }
                    // V daném směru není žádná stránka, vrať stránku na místo
                    layout.setBackgroundResource(0);
                    layout.setTranslationX(0);
                    break;
            }
            return true;
        };
    }

    /**
     * Vytvoří řádek suroviny se zaškrtávacím polem
     * @param material surovinový objekt aplikace
     * @return Nový pohled surovinové položky
     */
    private LinearLayout buildItemRow(Material material) {

        // Vytvoř rodič položky a přiřaď komponentám adekvátní veličiny
        LinearLayout materialContainer = new LinearLayout(context);
        // Left padding of 40 px, matching the shopping and nutrient rows.
        int padding = 40;
        materialContainer.setBackgroundResource(R.drawable.divider);
        // Height 0 with weight 1 makes every row share the content height equally; the weight sum
        // of 10 is split 5/2/1/2 between name, amount, unit and checkbox.
        materialContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        materialContainer.setOrientation(HORIZONTAL);
        materialContainer.setWeightSum(10);
        materialContainer.setPadding(padding, 0, 0, 0);
        LayoutParams layoutParamsName = new LayoutParams(0, LayoutParams.MATCH_PARENT, 5);
        LayoutParams layoutParamsCount = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
        LayoutParams layoutParamsMeasure = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        LayoutParams layoutParamsStatus = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);

        Note name = new Note(layoutManager, Note.NoteType.ITEM);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        name.setText(material.getLabel());
        name.setGravity(Gravity.BOTTOM);
        name.setTransformationMethod(null);
        name.setTextColor(Color.BLACK);
        name.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize());
        // Only the name cell carries the drag and removal listener; the amount, unit and checkbox
        // do not start a page swipe.
        name.setOnTouchListener(createTouchListener(name, material, name.getTextColors()));
        materialContainer.addView(name, layoutParamsName);

        Note count = new Note(layoutManager, Note.NoteType.ITEM);
        count.setSingleLine(true);
        count.setEllipsize(TextUtils.TruncateAt.END);
        count.setGravity(Gravity.BOTTOM | Gravity.END);
        count.setTextColor(AppearanceManager.getInstance(layoutManager)
                .resolveThemeAttribute(R.attr.colorSecondaryDark));
        count.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize());
        // Zero shows an empty amount; otherwise one decimal in the default locale's decimal mark,
        // so 2 becomes 2.0 or 2,0.
        if (material.getAmount() == 0f)
            count.setText("");
        else
            count.setText(String.format(Locale.getDefault(), "%.1f", material.getAmount()));
        materialContainer.addView(count, layoutParamsCount);

        Note measure = new Note(layoutManager, Note.NoteType.ITEM);
        // The unit appears only for positive amounts, so a zero amount leaves both amount and unit
        // blank.
        if (material.getAmount() > 0)
            measure.setText(material.getUnit());
        else
            measure.setText("");
        measure.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize());
        measure.setTextColor(AppearanceManager.getInstance(layoutManager)
                .resolveThemeAttribute(R.attr.colorSecondaryDark));
        measure.setGravity(Gravity.BOTTOM);
        materialContainer.addView(measure, layoutParamsMeasure);

        CheckBox checkboxSelect = new CheckBox(context);
        // The state is set before the listener is attached, so filling the row does not write back
        // to RecipeRepository; each later toggle does.
        checkboxSelect.setChecked(material.isSelected());
        checkboxSelect.setOnCheckedChangeListener((checkBox, isChecked) -> {
            RecipeRepository.getInstance().setIngredientDone(material, isChecked);
        });
        // The checkbox is wrapped so it can sit at the top centre of its weighted cell.
        LinearLayout checkboxContainer = new LinearLayout(layoutManager);
        checkboxContainer.addView(checkboxSelect);
        checkboxContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        materialContainer.addView(checkboxContainer, layoutParamsStatus);

        return materialContainer;
    }

    /**
     * Vytvoří řádek suroviny s tlačítkem pro přidání.
     * Tato verze metody nevyužívá pohledu na instanci tabulky
     * @param material surovinový objekt aplikace
     * @param context LayoutManager activity, na které je přidán layout
     * @return Nový pohled surovinové položky
     */
    public static LinearLayout buildShoppingRow(Material material, LayoutManager context) {

        // Vytvoř rodič položky a přiřaď komponentám adekvátní veličiny
        LinearLayout shoppingRow = new LinearLayout(context);
        int padding = 40;
        shoppingRow.setBackgroundResource(R.drawable.divider);
        // Height wraps content here, unlike the weight-1 rows of the paged table, because these
        // rows are added outside it.
        shoppingRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        shoppingRow.setOrientation(HORIZONTAL);
        shoppingRow.setPadding(padding, 0, 0, 0);
        LayoutParams layoutParamsName = new LayoutParams(0, LayoutParams.MATCH_PARENT, 5);
        LayoutParams layoutParamsCount = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
        LayoutParams layoutParamsMeasure = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        LayoutParams layoutParamsDetail = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
        // 1 dp gap after the amount and 10 dp above the name, converted to pixels for this
        // screen's density.
        layoutParamsCount.setMargins(0, 0, AppearanceManager.dpToPx( 1, context), 0);
        layoutParamsName.setMargins(0, AppearanceManager.dpToPx( 10, context), 0, 0);

        Note name = new Note(context, Note.NoteType.ITEM);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setText(material.getLabel());
        name.setGravity(Gravity.BOTTOM);
        name.setTextColor(Color.BLACK);
        name.setTextSize(AppearanceManager.getInstance(context).getFontSize());
        shoppingRow.addView(name, layoutParamsName);

        // A placeholder material labelled not_loaded yields a row with only the localized
        // not_loaded text: no amount, unit, button or touch listener.
        if (material.getLabel().equals("not_loaded" )) {
            name.setText(context.getString(R.string.not_loaded));
            return shoppingRow;
        }

        Note count = new Note(context, Note.NoteType.ITEM);
        count.setSingleLine(true);
        count.setEllipsize(TextUtils.TruncateAt.END);
        count.setGravity(Gravity.BOTTOM | Gravity.END);
        count.setTextColor(AppearanceManager.getInstance(context)
                .resolveThemeAttribute(R.attr.colorSecondaryDark));
        count.setTextSize(AppearanceManager.getInstance(context).getFontSize());
        if (material.getAmount() == 0f)
            count.setText("");
        else {
            // The amount is scaled by the detail page's portions; 0.5 × 4 = 2.0 equals its floor
            // and shows 2, while 0.5 × 3 = 1.5 shows 1.5 (with the locale's decimal mark).
            float newMeasure = material.getAmount() * context.getDetailPage().getPortions();

            // Celé číslo zobraz bez desetinné části, jinak s jedním desetinným místem
            count.setText((newMeasure == Math.floor(material.getAmount() * context.getDetailPage().getPortions())) ?
                    String.format(Locale.getDefault(), "%d", (int) (material.getAmount() * context.getDetailPage().getPortions())) :
                    String.format(Locale.getDefault(), "%.1f", material.getAmount() * context.getDetailPage().getPortions()));
        }
        shoppingRow.addView(count, layoutParamsCount);


        Note measure = new Note(context, Note.NoteType.ITEM);
        if (material.getAmount() > 0)
            measure.setText(material.getUnit());
        else
            measure.setText("");
        measure.setTextSize(AppearanceManager.getInstance(context).getFontSize());
        measure.setTextColor(AppearanceManager.getInstance(context)
                .resolveThemeAttribute(R.attr.colorSecondaryDark));
        measure.setGravity(Gravity.BOTTOM);
        shoppingRow.addView(measure, layoutParamsMeasure);

        ImageView detail = new ImageView(context);
        // The icon shows done when RecipeRepository already holds the ingredient, otherwise add;
        // alpha 150 of 255 dims it.
        detail.setImageDrawable(context.getDrawable(RecipeRepository.getInstance().hasIngredient(material)
                ? R.mipmap.done : R.mipmap.add ));
        detail.setImageAlpha(150);
        // Tapping opens the add-ingredient dialog with the current portions, and its callback
        // switches the icon to done without rebuilding the row.
        detail.setOnClickListener(event -> DialogFactory.getInstance(context)
                .newAddIngredientDialog(material, context.getDetailPage().getPortions())
                .setOnResourceAdded(() -> detail.setImageDrawable(context.getDrawable(R.mipmap.done))));

        LinearLayout detailContainer = new LinearLayout(context);
        detailContainer.addView(detail);
        detailContainer.setGravity(Gravity.CENTER);
        shoppingRow.addView(detailContainer, layoutParamsDetail);

        // Při zmáčknutí názvu se ostatní prvky řádku skryjí, při uvolnění se znovu zobrazí
        name.setOnTouchListener((v, e) -> {

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    measure.setVisibility(GONE);
                    count.setVisibility(GONE);
                    detail.setVisibility(GONE);
                    name.setTextColor(AppearanceManager.getInstance(context)
                            .resolveThemeAttribute(R.attr.colorSecondary));
                    break;
                case MotionEvent.ACTION_UP:
                    measure.setVisibility(VISIBLE);
                    count.setVisibility(VISIBLE);
                    detail.setVisibility(VISIBLE);
                    name.setTextColor(AppearanceManager.getInstance(context)
                            .resolveThemeAttribute(R.attr.colorSecondaryDark));
                    break;
            }
            return true;
        });

        return shoppingRow;
    }

    /**
     * Vytvoří položku nutriční tabulky
     * @param nutrientValue obsahová komponenta aplikace reprezentující danou nutriční položku
     * @return Nový pohled nutriční položky, nebo null při nulovém množství
     */
    public static LinearLayout buildNutrientRow(NutrientValue nutrientValue, LayoutManager context) {

        // Vytvoř rodič položky a přiřaď komponentám adekvátní veličiny
        LinearLayout nutrientRowParent = new LinearLayout(context);
        // Children sit at the bottom so the name, value and unit share a baseline area above the
        // divider.
        nutrientRowParent.setGravity(Gravity.BOTTOM);
        nutrientRowParent.setOrientation(HORIZONTAL);
        nutrientRowParent.setBackgroundResource(R.drawable.divider);
        nutrientRowParent.setPadding(40, 0, 0, 0);
        LayoutParams nutrientRowParentParams = new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 10 dp top margin between nutrient rows.
        nutrientRowParentParams.setMargins(0, AppearanceManager.dpToPx( 10, context), 0, 0);
        nutrientRowParent.setLayoutParams(nutrientRowParentParams);
        // Weights 7 and 2 split the width between name and value; the unit wraps its text and
        // takes weight 1 of what remains.
        LayoutParams nutrientRowKeyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 7);
        LayoutParams nutrientRowValueParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
        LayoutParams nutrientRowUnitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
        Note nutrientRowName = new Note(context, Note.NoteType.ITEM);
        nutrientRowName.setText(nutrientValue.getLabel());
        nutrientRowName.setTextSize(AppearanceManager.getInstance(context).getFontSize());
        nutrientRowName.setTextColor(Color.BLACK);
        nutrientRowName.setGravity(Gravity.BOTTOM);
        TextView nutrientRowValue = new Note(context, Note.NoteType.ITEM);
        // Two decimals in the default locale, so 3.456 is shown as 3.46.
        nutrientRowValue.setText(String.format(Locale.getDefault(), "%.2f", nutrientValue.getAmount()));
        nutrientRowValue.setTextSize(AppearanceManager.getInstance(context).getFontSize());
        nutrientRowValue.setTextColor(AppearanceManager.getInstance(context)
                .resolveThemeAttribute(R.attr.colorSecondaryDark));
        nutrientRowValue.setGravity(Gravity.BOTTOM | Gravity.END);
        TextView nutrientRowUnit = new Note(context, Note.NoteType.ITEM);
        nutrientRowUnit.setText(nutrientValue.getUnit());
        nutrientRowUnit.setTextSize(AppearanceManager.getInstance(context).getFontSize());
        nutrientRowUnit.setTextColor(AppearanceManager.getInstance(context)
                .resolveThemeAttribute(R.attr.colorSecondaryDark));
        nutrientRowUnit.setGravity(Gravity.BOTTOM | Gravity.END);

        // All views are built before this check, but a zero amount returns null, so callers must
        // skip null rows.
        if (nutrientValue.getAmount() == 0f)
            return null;

        nutrientRowParent.addView(nutrientRowName, nutrientRowKeyParams);

        // Minerals and vitamins rows show only the centred name, acting as section labels without
        // value or unit.
        if (nutrientValue.getGroup().equals("minerals") || nutrientValue.getGroup().equals("vitamins")) {
            nutrientRowName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            return nutrientRowParent;
        }

        else if (  nutrientValue.getGroup().equals("chef")) {
            // A chef row is a bold centred name whose click opens the about dialog; it shows no
            // value either.
            nutrientRowName.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            nutrientRowName.setOnClickListener(v -> {
                DialogFactory.getInstance(context).newAboutDialog();
            });
            nutrientRowName.setBold(true);
            return nutrientRowParent;
        }

        // Any other group gets the full name, value and unit layout.
        nutrientRowParent.addView(nutrientRowValue, nutrientRowValueParams);
        nutrientRowParent.addView(nutrientRowUnit, nutrientRowUnitParams);

        return nutrientRowParent;
    }

    /**
     * Vytvoří pohled na položku v případě nedostatku přirozených nebo vytvořených
     * @return pohled na položku reprezentující nic
     */
    private LinearLayout buildBlankRow() {
        // Same divider background and weight-1 height as item rows, so blank rows fill the page
        // evenly.
        LinearLayout emptyRow = new LinearLayout(context);
        emptyRow.setBackgroundResource(R.drawable.divider);
        emptyRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Null arguments make the row draggable without recoloring or removal, so swiping works
        // over empty space too.
        emptyRow.setOnTouchListener(createTouchListener(null, null, null));
        return emptyRow;
    }

    /**
     * Nahraď komponenty tabulky položkami nacházejícími se na datové stránce
     */
    private void refreshPage() {
        // Rows of the previous page are removed before the current page is built.
        contentLayout.removeAllViews();
        // pageCount is the last page index. With 32 items and 15 per page, it is 2, so pages 0 to
        // 2 exist; page 2 takes indices 30 to 32: 2 rows plus 13 blank rows. 30 items give 1.
        pageCount = (items.size() - 1) / itemsPerPage;
        // fromIndex is inclusive and toIndex exclusive, capped at the list size; with 32 items and
        // 15 per page, page 1 covers indices 15 to 29.
        int fromIndex = pageIndex * itemsPerPage;
        int toIndex = Math.min(items.size(), (pageIndex + 1) * itemsPerPage);
        // The page number is shown 1-based.
        TextView pageNumber = pageLayout.findViewById(R.id.page_count);
        if (pageLayout != null)
            pageNumber.setText(String.format(Locale.getDefault(), "%d", pageIndex + 1));
        // The link and the swipe action are set together with identical bodies, so clicking and
        // swiping always move the same way; on the last page both are disabled.
        if (pageIndex < pageCount) {
            nextPage.setVisibility(VISIBLE);
            nextPage.setOnClickListener(event -> {
                pageIndex++;
                refreshPage();
            });
            nextAction = () -> {
                pageIndex++;
                refreshPage();
            };
        } else {
            nextPage.setVisibility(INVISIBLE);
            nextAction = null;
        }
        // Previous navigation exists only after the first page.
        if (pageIndex > 0) {
            previousPage.setVisibility(VISIBLE);
            previousPage.setOnClickListener(event -> {
                pageIndex--;
                refreshPage();
            });
            previousAction = () -> {
                pageIndex--;
                refreshPage();
            };
        } else {
            previousPage.setVisibility(INVISIBLE);
            previousAction = null;
        }
        // Null entries become blank rows; entries named 0 are separators, shown as a header when
        // their label is non-empty and as a blank row otherwise (showShoppingList creates both
        // kinds).
        for (BaseItem item : items.subList(fromIndex, toIndex)) {
            if (item != null) {
                if (item.getName().equals("0") &&  !item.getLabel().isEmpty()) {
                    Note headerNote = new Note(layoutManager, Note.NoteType.HEADER);
                    headerNote.setBackgroundResource(R.drawable.divider);
                    headerNote.setBackgroundResource(R.drawable.divider);
                    headerNote.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    LayoutParams headerParams;
                    // In compact mode a header wraps its text with 5 dp margins; otherwise it
                    // takes weight 1 like any other row.
                    if (compactMode) {
                        headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        int dpMargin = AppearanceManager.dpToPx(5, layoutManager);
                        headerParams.setMargins(0, dpMargin, 0, dpMargin);
                    } else headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
                    headerNote.setLayoutParams(headerParams);
                    headerNote.setTransformationMethod(null);
                    headerNote.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize());
                    headerNote.setSingleLine(true);
                    headerNote.setEllipsize(TextUtils.TruncateAt.END);
                    headerNote.setTextColor(Color.BLACK);
                    headerNote.setText(item.getLabel());
                    contentLayout.addView(headerNote);
                } else if (item.getName().equals("0")) {
                    contentLayout.addView(buildBlankRow());
                } else
                    switch (item.getItemType()) {
                        case SUROVINA:
                            Material material = (Material) item;
                            LinearLayout materialRow = buildItemRow(material);
                            contentLayout.addView(materialRow);
                            break;
                        case CONTENT_HEADER:
                            Note contentHeader = new Note(layoutManager, Note.NoteType.HEADER);
                            contentHeader.setBackgroundResource(R.drawable.divider);
                            LayoutParams contentHeaderParams;
                            if (compactMode) {
                                contentHeaderParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                int dpMargin = AppearanceManager.dpToPx(5, layoutManager);
                                contentHeaderParams.setMargins(0, dpMargin, 0, dpMargin);
                            } else contentHeaderParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
                            contentHeader.setLayoutParams(contentHeaderParams);
                            contentHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                            contentHeader.setTransformationMethod(null);
                            contentHeader.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize());
                            contentHeader.setSingleLine(true);
                            contentHeader.setEllipsize(TextUtils.TruncateAt.END);
                            contentHeader.setTextColor(Color.BLACK);
                            contentHeader.setText(item.getLabel());
                            // The click behaviour comes from the ContentHeader item itself.
                            contentHeader.setOnClickListener(((ContentHeader) item).getListener());
                            contentLayout.addView(contentHeader);
                            break;
                    }
            } else contentLayout.addView(buildBlankRow());
        }

        // Short pages, such as the last one, are filled with blank rows up to itemsPerPage.
        padWithBlankRows();
    }

    /**
     * Naplnit tabulku záznamy použitými v manuálu
     * @param itemsPerPage počet vytvářených řádků
     * @param textSize definice velikosti písma v tabulce
     * @param tutorialPage stránka návodu poskytující font nadpisu a texty řádků
     */
    public void showTutorial(int itemsPerPage, int textSize, TutorialPage tutorialPage) {
        // Inflates the layout into this view independently of initialize. Navigation views are not
        // looked up here. The previous preview is removed first, so redraws do not pile up pages.
        removeAllViews();
        // With a root given, inflate attaches the layout to this widget and returns this widget,
        // so pageLayout refers to this view.
        pageLayout = (LinearLayout) inflate(context, R.layout.pageable_view, this);
        header = pageLayout.findViewById(R.id.header);
        contentLayout = pageLayout.findViewById(R.id.content);
        // Reset so the fade durations start at 0 for the first row on every preview.
        tutorialStep = 0;
        contentLayout.removeAllViews();

        header = pageLayout.findViewById(R.id.header);
        // The header font comes from the tutorial page, not from AppearanceManager as in
        // initialize.
        header.setTypeface(tutorialPage.fontTypeface);
        header.setVisibility(VISIBLE);
        contentLayout.removeAllViews();
        header.setText(R.string.tutorial);
        header.setTextSize(50);

        TextView itemView;
        for (int i = 0; i < itemsPerPage; i++) {
            itemView = new Note(getContext(), Note.NoteType.ITEM);
            itemView.setBackgroundResource(R.drawable.divider);
            itemView.setSingleLine(true);
            itemView.setEllipsize(TextUtils.TruncateAt.END);
            itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            // Each placeholder text is formatted from the resource_x string with the row index,
            // using the tutorial page's resources.
            itemView.setText(tutorialPage.getString(R.string.resource_x, i));
            itemView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            // Rows start invisible and fade in through the animator below.
            itemView.setTextColor(Color.TRANSPARENT);
            itemView.setTextSize(textSize);

            // Řádky postupně přecházejí z průhledné barvy textu na barvu z motivu, každý o něco déle
            TypedValue typedValue = new TypedValue();
            // The target colour is resolved from the current theme for each row.
            getContext().getTheme().resolveAttribute(R.attr.colorSecondaryDark, typedValue, true);
            ObjectAnimator colorAnimator = ObjectAnimator.ofInt(
                    itemView, "textColor", Color.TRANSPARENT, typedValue.data);
            // Duration grows by 200 ms per row: row 0 takes 0 ms and appears at once, row 3 takes
            // 600 ms, so lower rows finish later and the list appears top to bottom.
            colorAnimator.setDuration(tutorialStep * 200);
            colorAnimator.setEvaluator(new ArgbEvaluator());
            // Repeat count 0 runs the fade once.
            colorAnimator.setRepeatCount(0);
            colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
            colorAnimator.start();
            tutorialStep++;
            contentLayout.addView(itemView);
        }
    }

    /**
     * Zobraz nová data ve stránkované tabulce
     * @param items libovolné položky
     * @param tableName název tabulky
     */
    @SuppressWarnings("unchecked")
    public void showItems(LinkedList<? extends BaseItem> items, String tableName) {
        // The unchecked cast keeps the caller's list itself, so later changes to that list appear
        // at the next refreshPage.
        this.items = (LinkedList<BaseItem>) items;
        contentLayout.removeAllViews();
        // Every new list starts on the first page with both links hidden until refreshPage
        // decides.
        pageIndex = 0;
        previousPage.setVisibility(INVISIBLE);
        nextPage.setVisibility(INVISIBLE);

        // A null or empty list shows only the header and the padded empty page, with no page to
        // swipe to.
        if (items == null || items.isEmpty()) {
            // Clearing the actions stops a swipe from paging through the previous list.
            nextAction = null;
            previousAction = null;
            header.setText(tableName);
            padWithBlankRows();
            return;
        }

        pageCount = (items.size() - 1) / itemsPerPage;
        header.setText(tableName);
        refreshPage();
    }

    /**
     * Zobraz nákupní seznam jako pohled na seznam surovin
     * @param shoppingList objekt obsahující data nákupního seznamu
     * @param compactMode zda se nadpisy zobrazují s okraji (bez názvu tabulky)
     */
    public void showShoppingList(LinkedList<IngredientList> shoppingList, boolean compactMode) {
        // A new list is built even for empty input, so the previous list is dropped.
        items = new LinkedList<>();
        this.compactMode = compactMode;
        pageIndex = 0;
        previousPage.setVisibility(INVISIBLE);
        nextPage.setVisibility(INVISIBLE);
        // Without compact mode the header shows the shopping list title; in compact mode the
        // header text is left as it is and the content area wraps its rows.
        if (!compactMode)
            header.setText(getResources().getString(R.string.shopping_list));
        else
            contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // items is reset even for empty input, so the previous list and its page actions are dropped.
        if (shoppingList == null || shoppingList.isEmpty()) {
            nextAction = null;
            previousAction = null;
            padWithBlankRows();
            return;
        }
        // Flattens the lists: each list adds a titled separator, its items, and, except after the
        // last list, an unlabelled separator; two lists of 3 and 2 items give 1+3+1+1+2 = 8
        // entries.
        for (IngredientList ingredientList: shoppingList) {
            items.add(new Material("0", ingredientList.getTitle(), "", null));
            if (ingredientList.getItems() != null && !ingredientList.getItems().isEmpty())
                items.addAll(ingredientList.getItems());
            if (shoppingList.indexOf(ingredientList) < shoppingList.size() - 1)
                items.add(new Material("0", "", "", null));
        }
        refreshPage();
    }

    /**
     * Must run before showItems, showShoppingList, setEmptyContent and padWithBlankRows, because
     * they use the header, content and navigation views found here. itemsPerPage replaces the
     * default of 15.
     */
    public void initialize(boolean showTitle, LayoutManager layoutManager) {
        // Must run before any display method: it sets the activity used for AppearanceManager
        // lookups, the divider transition and itemsPerPage.
        this.layoutManager = layoutManager;
        transition = (TransitionDrawable) layoutManager.getDrawable(R.drawable.divider_focus_animation);
        itemsPerPage = AppearanceManager.getInstance(layoutManager).getMaxResults();
        items = new LinkedList<>();
        // Because the layout attaches to this widget and inflate returns this widget, the touch
        // listener set next covers the whole widget.
        pageLayout = (LinearLayout) inflate(context, R.layout.pageable_view, this);

        pageLayout.setOnTouchListener(createTouchListener(null, null, null));
        header = pageLayout.findViewById(R.id.header);
        contentLayout = pageLayout.findViewById(R.id.content);
        previousPage = pageLayout.findViewById(R.id.previous_page);
        nextPage = pageLayout.findViewById(R.id.next_page);
        // The title uses the font from AppearanceManager and is shown only when showTitle is true;
        // GONE also frees its space.
        header.setTypeface(AppearanceManager.getInstance(layoutManager).getFlashbackFont());

        header.setVisibility( (showTitle) ? VISIBLE : GONE );
        contentLayout.removeAllViews();
        header.setText("");
        header.setTextSize(50);
        // A fresh table starts as an empty page: the empty-text row plus blank rows up to
        // itemsPerPage.
        padWithBlankRows();
    }

    /**
     * Ensures the content area has at least itemsPerPage children; with 15 per page and 2 rows
     * present 13 blank rows are added, with 20 rows none, and with none the empty-text row plus 14
     * blank rows.
     */
    private void padWithBlankRows() {
        int currentChildCount = contentLayout.getChildCount();

        // Pokud je obsah tabulky nulový, napiš do ní prázdno
        if (currentChildCount == 0) {
            ((TextView) pageLayout.findViewById(R.id.page_count))
                    .setText("");
            // The empty-text row uses the same divider, weight-1 height and theme colour as other
            // rows, in italics.
            TextView emptyRow = new TextView(context);
            emptyRow.setText(layoutManager.getString(R.string.empty));
            emptyRow.setTypeface(null, Typeface.ITALIC);
            emptyRow.setBackgroundResource(R.drawable.divider);
            emptyRow.setSingleLine(true);
            emptyRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            emptyRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            emptyRow.setTransformationMethod(null);
            emptyRow.setTextColor(AppearanceManager.getInstance(layoutManager)
                    .resolveThemeAttribute(R.attr.colorSecondaryDark));
            emptyRow.setTextSize(AppearanceManager.getInstance(layoutManager).getFontSize());
            contentLayout.addView(emptyRow);

            // Započítej přidanou buňku
            currentChildCount++;
        }

        // Přidej tolik prázdných řádků, aby daná šablona vyplnila volný prostor v tabulce
        if (currentChildCount < itemsPerPage)
            for (int i = itemsPerPage - currentChildCount; i > 0; i--)
                contentLayout.addView(buildBlankRow());
    }

    /**
     * Shows an empty page under a new title and resets paging and swipe actions; items keeps its
     * previous list, only the shown rows change.
     */
    public void setEmptyContent(String title) {

        header.setText(title);

        previousPage.setVisibility(INVISIBLE);
        nextPage.setVisibility(INVISIBLE);

        pageIndex = 0;
        pageCount = 0;

        nextAction = null;
        previousAction = null;

        // Výmaz a doplnění na minimální velikost odpovídající prázdnému obsahu tabulky
        contentLayout.removeAllViews();
        // The content is cleared first so padWithBlankRows takes its empty branch and adds the
        // empty-text row.
        padWithBlankRows();
    }

}

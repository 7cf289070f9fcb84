package com.zenverel.appk.components;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.ingredients.Cookbook;
import com.zenverel.appk.services.AppearanceManager;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Třída {@link CookbookButton} slouží k vykreslení tlačítka kuchařky.
 * Zobrazuje ikonu, popisek a rozbalovací nabídku s výběrem oborů.
 */
public class CookbookButton extends LinearLayout {

    BaseActivity context;

    private LinearLayout layout;
    private Selector spinner;

    private ImageView icon;
    private Note header;
    private Note description;

    private List<SelectorItem> items;

    private Cookbook cookbook;

    LinearLayout root;

    int measuredWidth, measuredHeight;

    /**
     * Konstruktor.
     *
     * @param cookbook Data kuchařky
     * @param context  Kontext
     */
    public CookbookButton(Cookbook cookbook, BaseActivity context) {
        super(context);
        this.cookbook = cookbook;
        this.context = context;

        setUp();
    }

    /**
     * Nastaví uživatelské rozhraní.
     */
    private void setUp() {
        root = (LinearLayout) LinearLayout.inflate(context, R.layout.kucharka_button, this);

        int spaceSize = AppearanceManager.dpToPx(2, context);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        buttonParams.setMargins(spaceSize, 0, spaceSize, 0);
        setLayoutParams(buttonParams);

        setElevation(AppearanceManager.dpToPx(5, context));

        layout = root.findViewById(R.id.layout);

        // A coming-soon cookbook shows the lock icon. Otherwise the mipmap is looked up by the
        // cookbook name, and getIdentifier returns 0 when no such resource exists.
        int drawableId = cookbook.isComingSoon() ? R.mipmap.lock : getResources().getIdentifier(cookbook.getName(), "mipmap", getContext().getPackageName());

        icon = root.findViewById(R.id.icon);
        // A 0 id falls back to the "base" mipmap, so a cookbook without an icon of its own still
        // shows one.
        icon.setImageResource(drawableId == 0 ? getResources().getIdentifier("base", "mipmap", getContext().getPackageName()) : drawableId);

        header = root.findViewById(R.id.header);
        header.setText(cookbook.getCode());
        header.setNoteType(Note.NoteType.CONTENT);
        header.setBold(true);

        description = root.findViewById(R.id.description);
        // A coming-soon cookbook shows the coming-soon text instead of its label.
        description.setText(wrapText(cookbook.isComingSoon() ? context.getString(R.string.coming_soon) : cookbook.getLabel()));
        description.setNoteType(Note.NoteType.CONTENT);
        description.setTextSize(AppearanceManager.getInstance(context).getFontSize());

        spinner = root.findViewById(R.id.obory_spinner);

        // The first two items have fixed positions: index 0 is "content" and index 1 is "all".
        // selectObor and setClicked rely on these indexes. The cookbook rows follow them.
        items = new LinkedList<>();
        items.add(new SelectorItem(context.getString(R.string.content), "content"));
        items.add(new SelectorItem(context.getString(R.string.all), "all"));
        items.addAll(cookbook.toRows());

        spinner.setItems(items, 0);
    }

    /**
     * Zalomí dlouhý text a přidá mezery pro lepší vzhled.
     *
     * @param text Vstupní text
     * @return Upravený text
     */
    public String wrapText(String text) {
        // Null or empty input returns an empty string.
        String result = "";
        if (text != null && !text.isEmpty()) {

            // The line limit is half the text length, but at least 15 characters. A 40-character
            // text gets 20 and a 20-character text gets 15.
            int maxLineLength = Math.max(text.length() / 2, 15);
            StringTokenizer st = new StringTokenizer(text, " ");

            StringBuilder sb = new StringBuilder(text.length());
            int lineLen = 0;
            while (st.hasMoreTokens()) {
                String word = st.nextToken();

                // Only word lengths count toward the limit, not the spaces between words.
                if (lineLen + word.length() > maxLineLength) {
                    sb.append("\n");
                    lineLen = 0;
                }
                // Every word is preceded by a space, so the result and each wrapped line start
                // with a space. For example, "a b" becomes " a b".
                sb.append(" ");
                sb.append(word);

                lineLen += word.length();
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Vybere obor v rozbalovací nabídce.
     *
     * @param obor Kód oboru nebo pojmenování výběru
     */
    public void selectObor(String obor) {
        // The localized "all" label selects fixed index 1. Any other value is matched against the
        // item values. Both scroll the wheel, so its listener shows the recipes.
        if (obor.equals(context.getString(R.string.all))) {
            spinner.scrollToPosition(1);
        } else {
            spinner.selectValue(obor);
        }

    }

    /**
     * Vrátí data kuchařky.
     *
     * @return {@link Cookbook}
     */
    public Cookbook getCookbook() {
        return cookbook;
    }

    /**
     * Vrátí hlavní layout tlačítka.
     *
     * @return {@link LinearLayout}
     */
    public LinearLayout getLayout() {
        return layout;
    }

    /**
     * Vrátí kód vybraného oboru.
     *
     * @return Kód oboru
     */
    public String getSelectedObor() {
        return spinner.getSelectedValue();
    }

    /**
     * Rozbalí nebo sbalí tlačítko kuchařky a zobrazí nebo skryje rozbalovací nabídku.
     *
     * @param isClicked        Zda je tlačítko aktivní nebo ne
     */
    public void setClicked(boolean isClicked) {
        ConstraintLayout innerLayout = root.findViewById(R.id.inner_layout);
        // The icon size is captured before the animation, so the icon can be given this exact size
        // once the header and description are gone.
        measuredWidth = icon.getMeasuredWidth();
        measuredHeight = icon.getMeasuredHeight();

        if (isClicked) {
            // The header and description slide up by the distance from the top of root to the
            // bottom of the description. The spinner slides in from below.
            Animation animation = new TranslateAnimation(0, 0, 0, root.getTop() - description.getBottom());
            animation.setDuration(400);

            Animation anime2 = new TranslateAnimation(0, 0, root.getBottom() - spinner.getTop(), 0);
            anime2.setDuration(400);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Views are hidden only after the slide ends, so the slide stays visible.
                    header.setVisibility(GONE);
                    description.setVisibility(GONE);
                    Animation fadeIn = new AlphaAnimation(0.2f, 1.0f);
                    fadeIn.setDuration(400);
                    icon.startAnimation(fadeIn);

                    // The icon gets its pre-animation measured size with a 5 dp top margin.
                    LayoutParams newParams = new LayoutParams(measuredWidth, measuredHeight);
                    newParams.setMargins(0, AppearanceManager.dpToPx(5, context), 0, 0);
                    icon.setLayoutParams(newParams);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            header.startAnimation(animation);
            description.startAnimation(animation);

            spinner.setVisibility(VISIBLE);
            spinner.startAnimation(anime2);
            innerLayout.setBackgroundResource(0);

            // Each time the button opens, the items are set again and "content" is selected.
            spinner.setItems(items, 0);
            spinner.setSelectedItemPosition(0);
        } else {
            // Collapsing restores the views and the background that were cleared on opening.
            icon.setVisibility(VISIBLE);
            description.setVisibility(VISIBLE);

            spinner.setVisibility(GONE);
            header.setVisibility(VISIBLE);

            innerLayout.setBackgroundResource(R.drawable.kucharka_button);
            spinner.setBackgroundResource(0);
        }
    }

    /**
     * Přidá posluchač ke spinneru.
     *
     * @param listener {@link Selector.OnItemSelectedListener}
     */
    public void setOnCategorySelectedListener(Selector.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }
}

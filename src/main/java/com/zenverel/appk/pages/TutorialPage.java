/*
 * Setup screen where the user picks a theme, a line count and a font size, with a PageableView
 * preview that is redrawn whenever either number changes. All three values live in the
 * "user_settings" preferences. onCreate reads them to choose the theme and preselect the
 * selectors, and a theme change writes every value and recreates the activity so the new theme
 * applies from the start. Submit stores the two numbers and opens LayoutManager, while cancel only
 * clears the first-run flag before opening it. On first run a three-step intro overlay is shown
 * above the form.
 */
package com.zenverel.appk.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.components.PageableView;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.services.AppearanceManager;

import java.util.LinkedList;

public class TutorialPage extends BaseActivity {

    private int themeIndex;
    private SharedPreferences prefs;
    public Typeface fontTypeface;
    private Selector linesSelector;
    private Selector fontSizeSelector;

    /**
     * The line and font values are saved along with the theme because recreate() runs onCreate
     * again, which preselects the selectors from preferences; apply() updates the in-memory values
     * at once, so the new activity reads them.
     */
    private void saveAndRecreate(int theme) {
        prefs.edit()
                .putInt("maxResults", Integer.parseInt(linesSelector.getSelectedValue()))
                .putInt("fontSize", Integer.parseInt(fontSizeSelector.getSelectedValue()))
                .putInt("theme", theme)
                .apply();
        recreate();
    }

    /**
     * Themes 0 and 1, labelled 1 and 2 in the theme selector, count as light.
     */
    private boolean isLightTheme() {
        return themeIndex == 0 || themeIndex == 1;
    }

    /**
     * Stores no selector values, unlike saveAndContinue; it only marks the intro text as seen.
     */
    private void skipSetup() {
        //Indicates that we shouldn't show tutorial text screen anymore
        prefs.edit()
                .putBoolean("first_time_run:setup", false)
                .apply();

        startActivity(new Intent(TutorialPage.this, LayoutManager.class));
    }

    private void saveAndContinue() {
        prefs.edit()
                .putInt("maxResults", Integer.parseInt(linesSelector.getSelectedValue()))
                .putInt("fontSize", Integer.parseInt(fontSizeSelector.getSelectedValue()))
                .apply();

        startActivity(new Intent(TutorialPage.this, LayoutManager.class));
    }

    @Override
    public void setLoading(boolean value) {
        return;
    }

    /**
     * Resolves a theme attribute against the theme set in onCreate, following references, and
     * returns the raw data, which for a color attribute is the ARGB value.
     */
    public int resolveThemeColor(int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Apply font styling and figure out what colors/backgrounds to set
     */
    public void applyThemeStyles() {
        ((Button)findViewById(R.id.tutorial_submit)).setTypeface(AppearanceManager.getInstance(this).getCondensedBoldFont());
        ((Button)findViewById(R.id.tutorial_cancel)).setTypeface(AppearanceManager.getInstance(this).getCondensedBoldFont());

        boolean lightTheme = isLightTheme();

        // Both branches need the parent's background to be an AnimationDrawable, or the cast
        // fails; its frames cross-fade over 3000 ms.
        if(!lightTheme) {
            AnimationDrawable tutorialParent = (AnimationDrawable) findViewById(R.id.tutorial_parent).getBackground();
            tutorialParent.setEnterFadeDuration(3000);
            tutorialParent.setExitFadeDuration(3000);
            tutorialParent.start();

        } else {
            // Light themes swap in a white animated background first, so the cast below applies to
            // the new drawable.
            findViewById(R.id.tutorial_parent).setBackground(getDrawable(R.drawable.menu_button_bg_final_white));
            AnimationDrawable tutorialParent = (AnimationDrawable) findViewById(R.id.tutorial_parent).getBackground();
            tutorialParent.setEnterFadeDuration(3000);
            tutorialParent.setExitFadeDuration(3000);
            tutorialParent.start();

            findViewById(R.id.tutorial_top_bar).setBackgroundColor(Color.parseColor("#f7f7f7"));
            findViewById(R.id.tutorial_bottom_bar).setBackgroundColor(Color.parseColor("#f7f7f7"));

            ((Button)findViewById(R.id.tutorial_submit)).setTextColor(resolveThemeColor(R.attr.colorSecondaryDark));
            ((Button)findViewById(R.id.tutorial_cancel)).setTextColor(resolveThemeColor(R.attr.colorSecondaryDark));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        themeIndex = prefs.getInt("theme", 0);
        // The stored index 0–5 picks one of six styles and must be set before setContentView so
        // that inflated views and resolveThemeColor use it; any other value leaves the activity's
        // default theme in place.
        switch (themeIndex) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme2);
                break;
            case 2:
                setTheme(R.style.AppTheme3);
                break;
            case 3:
                setTheme(R.style.AppTheme4);
                break;
            case 4:
                setTheme(R.style.AppTheme5);
                break;
            case 5:
                setTheme(R.style.AppTheme6);
                break;
        }

        setContentView(R.layout.tutorial_layout);

        applyThemeStyles();

        findViewById(R.id.tutorial_submit).setOnClickListener(v -> saveAndContinue());
        findViewById(R.id.tutorial_cancel).setOnClickListener(v -> skipSetup());

        //Initially, display intro text message
        if(!prefs.getBoolean("first_time_run:setup", true)) {
            // Reached once skipSetup or the last intro step has cleared the flag; the flag
            // defaults to true, so a fresh install shows the overlay.
            findViewById(R.id.tutorial_text).setVisibility(View.GONE);
            findViewById(R.id.tutorial_blur).setVisibility(View.GONE);
        } else {
            ((Button)findViewById(R.id.tutorial_text_next)).setTypeface(AppearanceManager.getInstance(this).getCondensedBoldFont());
            // Each click installs the next listener on the same button: the first click shows body
            // 2, the second shows body 3, and the third clears the first-run flag and hides the
            // overlay.
            findViewById(R.id.tutorial_text_next).setOnClickListener((v) -> {
                //Show the next text body and then wait for user to press again
                ((TextView)findViewById(R.id.tutorial_text_body)).setText(getString(R.string.introduction_body_2));
                v.setOnClickListener(v2 -> {
                    ((TextView)findViewById(R.id.tutorial_text_body)).setText(getString(R.string.introduction_body_3));
                    v2.setOnClickListener(v3 -> {
                        prefs.edit()
                                .putBoolean("first_time_run:setup", false)
                                .apply();
                        findViewById(R.id.tutorial_text).setVisibility(View.GONE);
                        findViewById(R.id.tutorial_blur).setVisibility(View.GONE);
                    });
                });
            });
        }

        linesSelector = findViewById(R.id.tutorial_lines_count);
        fontSizeSelector = findViewById(R.id.tutorial_font_size);

        /**
         * Populate selectors
         */
        final LinkedList<SelectorItem> lines = new LinkedList<>();
        final LinkedList<SelectorItem> fontSizes = new LinkedList<>();
        // Line counts run from 5 to 19 and font sizes from 13 to 21, and each item's label and
        // value are the same number as text.
        for(int i = 5; i< 20; i++) {
            lines.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        }
        for(int i=13; i<22; i++) {
            fontSizes.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        }

        // setItems is called only when the stored count matches an item, so the default 11 selects
        // index 6; a stored value outside 5–19 leaves the selector without items from here.
        int lineCount = prefs.getInt("maxResults", 11);
        for(SelectorItem line : lines) {
            if(Integer.parseInt(line.getValue()) == lineCount) {
                linesSelector.setItems(lines, lines.indexOf(line));
            }
        }

        // Font size uses the same matching, so the default 16 selects index 3 in 13–21.
        int fontSize = prefs.getInt("fontSize", 16);
        for(SelectorItem size : fontSizes) {
            if(Integer.parseInt(size.getValue()) == fontSize) {
                fontSizeSelector.setItems(fontSizes, fontSizes.indexOf(size));
            }
        }

        final PageableView tutorialView = findViewById(R.id.tutorial_pageable_view);
        // A change in either selector redraws the preview with both current values, so changing
        // one keeps the other.
        linesSelector.setOnItemSelectedListener((s, i, v) -> {
            tutorialView.showTutorial(Integer.parseInt(linesSelector.getSelectedValue()), Integer.parseInt(fontSizeSelector.getSelectedValue()), TutorialPage.this);
        });

        fontSizeSelector.setOnItemSelectedListener((s, i, v) -> {
            tutorialView.showTutorial(Integer.parseInt(linesSelector.getSelectedValue()), Integer.parseInt(fontSizeSelector.getSelectedValue()), TutorialPage.this);
        });

        // Loaded before the first showTutorial call below, which receives this activity.
        fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/flashback.ttf");

        tutorialView.showTutorial(Integer.parseInt(linesSelector.getSelectedValue()), Integer.parseInt(fontSizeSelector.getSelectedValue()), this);

        ((TextView)findViewById(R.id.tutorial_appk_header)).setTypeface(AppearanceManager.getInstance(this).getRollingBackFont());

        Selector themeSelector = findViewById(R.id.tutorial_theme);
        LinkedList<SelectorItem> themes = new LinkedList<>();
        // Labels run from 1 to 6, but the listener gets the zero-based index, and that is what is
        // stored: picking "3" saves 2, and onCreate then applies AppTheme3.
        for(int i = 1; i<= 6; i++) {
            themes.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        }
        themeSelector.setItems(themes, themeIndex);
        themeSelector.setOnItemSelectedListener((s, i, v) -> {
            saveAndRecreate(i);
        });
    }
}

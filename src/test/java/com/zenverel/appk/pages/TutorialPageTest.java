/*
 * Tests TutorialPage, where wheels for lines per page, font size and theme redraw a live preview.
 * It checks what the page writes to the user_settings preferences and which activity it starts
 * next. start builds and resumes the activity, and select sets a wheel and idles so the preview is
 * redrawn. The intro texts show while first_time_run:setup is unset or true; the last intro step
 * sets it to false, after which a new start skips them. clickTop and collect find views across the
 * overlays of the main screen, and assertWheelLabelsReadable checks the theme's text contrast.
 */
package com.zenverel.appk.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.components.Selector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialPageTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; the page's settings are read back from this same file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0);
    }

    /**
     * setup() takes the activity through create, start and resume before the single idle.
     */
    private static TutorialPage start() {
        TutorialPage page = Robolectric.buildActivity(TutorialPage.class).setup().get();
        TestSupport.idle(1);
        return page;
    }

    private static LinearLayout previewRows(TutorialPage page) {
        return page.findViewById(R.id.tutorial_pageable_view).findViewById(R.id.content);
    }

    private static void select(TutorialPage page, int wheel, String value) {
        ((Selector) page.findViewById(wheel)).selectValue(value);
        TestSupport.idle(2);
    }

    /** The wheels' labels against each frame of the page's background: contrast of at least 4.5. */
    private static void assertWheelLabelsReadable(TutorialPage page) {
        // The Robolectric canvas records the draw calls, and the first text drawn by the theme
        // wheel gives the label colour.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        page.findViewById(R.id.tutorial_theme).draw(canvas);
        // Alpha is forced to 255 so the label is compared as an opaque colour.
        int label = shadowOf(canvas).getDrawnTextEvent(0).paint.getColor() | 0xFF000000;
        AnimationDrawable background = (AnimationDrawable) page.findViewById(R.id.tutorial_parent).getBackground();
        // Every frame of the animated background must give a contrast ratio of at least 4.5
        // against the one label colour, since the label stays the same while the frames change.
        for (int i = 0; i < background.getNumberOfFrames(); i++)
            assertTrue(ColorUtils.calculateContrast(label, ((ColorDrawable) background.getFrame(i)).getColor()) >= 4.5);
    }

    /**
     * Gathers, depth-first, the shown views with that id; copies that are not shown are skipped.
     */
    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id && view.isShown()) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
    }

    /** Clicks the last shown view of that id: the one on the topmost overlay. */
    private static void clickTop(LayoutManager manager, int id) {
        List<View> found = new ArrayList<>();
        collect(manager.getWindow().getDecorView(), id, found);
        // The last match in traversal order is the last child drawn, hence the topmost; with no
        // match, get throws and the test fails.
        found.get(found.size() - 1).performClick();
        TestSupport.idle(1);
    }

    @Test
    public void openedFromSettingsWalksIntroTextsOnce() throws Exception {
        TestSupport.signInNewUser();
        LayoutManager manager = TestSupport.startMainScreen();
        manager.findViewById(R.id.settings_btn).performClick();
        TestSupport.idle(1);
        // The set-up entry in settings asks for a confirmation before the tutorial starts.
        clickTop(manager, R.id.settings_set_up_ui);
        clickTop(manager, R.id.alert_window_submit);
        // The tutorial is the activity the main screen started.
        TutorialPage page = (TutorialPage) TestSupport.followStartedActivity(manager);

        TextView body = page.findViewById(R.id.tutorial_text_body);
        View next = page.findViewById(R.id.tutorial_text_next);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tutorial_text).getVisibility());
        next.performClick();
        assertEquals(page.getString(R.string.introduction_body_2), body.getText().toString());
        next.performClick();
        assertEquals(page.getString(R.string.introduction_body_3), body.getText().toString());
        // After two of the three steps the flag is still unset.
        assertTrue(prefs().getBoolean("first_time_run:setup", true));
        next.performClick();
        assertEquals(View.GONE, page.findViewById(R.id.tutorial_text).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tutorial_blur).getVisibility());
        assertFalse(prefs().getBoolean("first_time_run:setup", true));

        // A second start finds the flag false and skips the intro.
        assertEquals(View.GONE, start().findViewById(R.id.tutorial_text).getVisibility());
    }

    @Test
    public void wheelsRedrawPreviewAndSaveOpensMainScreen() {
        TestSupport.signInNewUser();
        TutorialPage page = start();
        // With nothing stored yet, the preview starts with 11 rows.
        assertEquals(11, previewRows(page).getChildCount());
        ViewGroup preview = page.findViewById(R.id.tutorial_pageable_view);
        // Height of the first preview page, compared after the redraws.
        int pageHeight = preview.findViewById(R.id.pageable_view_page).getHeight();

        select(page, R.id.tutorial_lines_count, "7");
        assertEquals(7, previewRows(page).getChildCount());
        select(page, R.id.tutorial_font_size, "20");
        TextView row = (TextView) previewRows(page).getChildAt(0);
        // The font wheel is in sp: 20 is scaled by scaledDensity to pixels, and a half-pixel
        // tolerance absorbs rounding.
        assertEquals(20f * page.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.5f);
        assertEquals(7, previewRows(page).getChildCount());
        // each redraw replaces the preview page, which keeps its full height
        assertEquals(1, preview.getChildCount());
        assertEquals(pageHeight, preview.findViewById(R.id.pageable_view_page).getHeight());

        page.findViewById(R.id.tutorial_submit).performClick();
        // The submit stores the chosen values; a getInt default of 0 would show if nothing had
        // been stored.
        assertEquals(7, prefs().getInt("maxResults", 0));
        assertEquals(20, prefs().getInt("fontSize", 0));
        Intent main = shadowOf(page).getNextStartedActivity();
        assertEquals(LayoutManager.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void themeWheelStoresAndRecreatesSkipKeepsSizes() {
        // Values are stored before the activity is built, so the wheels start from 9 lines and
        // size 14.
        prefs().edit().putInt("maxResults", 9).putInt("fontSize", 14).apply();
        ActivityController<TutorialPage> controller = Robolectric.buildActivity(TutorialPage.class).setup();
        TestSupport.idle(1);
        TutorialPage page = controller.get();
        assertWheelLabelsReadable(page);
        select(page, R.id.tutorial_lines_count, "12");
        select(page, R.id.tutorial_theme, "4");
        // Theme value "4" is stored as the int 3, and the lines count picked just before is stored
        // along with it.
        assertEquals(3, prefs().getInt("theme", 0));
        assertEquals(12, prefs().getInt("maxResults", 0));
        // The theme change recreated the activity, so the controller now holds a new instance and
        // page is reassigned.
        assertNotSame(page, controller.get());
        page = controller.get();
        assertEquals("4", ((Selector) page.findViewById(R.id.tutorial_theme)).getSelectedValue());
        assertEquals("12", ((Selector) page.findViewById(R.id.tutorial_lines_count)).getSelectedValue());
        assertWheelLabelsReadable(page);

        select(page, R.id.tutorial_lines_count, "15");
        page.findViewById(R.id.tutorial_cancel).performClick();
        assertFalse(prefs().getBoolean("first_time_run:setup", true));
        // Cancel discards the unsaved 15 and keeps the stored 12 and 14, yet still ends the intro
        // and opens the main screen.
        assertEquals(12, prefs().getInt("maxResults", 0));
        assertEquals(14, prefs().getInt("fontSize", 0));
        assertEquals(LayoutManager.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}

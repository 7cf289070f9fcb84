/*
 * Robolectric tests for the licence page, EulaPage. Accept stays hidden until the text is scrolled
 * to its end, then it stores eula_accepted in user_settings and leads through LoadingPage to
 * WelcomePage; reject ends the app without storing anything. scrollTo stands in for the scroll
 * notification normally sent while drawing.
 */
package com.zenverel.appk.pages;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EulaPageTest {

    private EulaPage start() {
        EulaPage page = Robolectric.buildActivity(EulaPage.class).setup().get();
        TestSupport.idle(1);
        return page;
    }

    @Test
    public void acceptAppearsAtTheEndAndGoesBackToLoading() throws Exception {
        // Signed out, so the LoadingPage started after accepting routes to WelcomePage.
        FirebaseAuth.getInstance().signOut();
        EulaPage page = start();
        TextView text = page.findViewById(R.id.eula_content_text);
        assertTrue(text.getText().length() > 500);
        View accept = page.findViewById(R.id.eula_accept);
        assertEquals(View.GONE, accept.getVisibility());

        ScrollView scroll = page.findViewById(R.id.eula_content);
        scrollTo(scroll, 100);
        assertEquals(View.GONE, accept.getVisibility());
        // The child's bottom minus the view height is the largest scroll offset, which reaches the
        // end of the text.
        scrollTo(scroll, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.eula_scroll_down).getVisibility());

        accept.performClick();
        assertTrue(page.getSharedPreferences("user_settings", 0).getBoolean("eula_accepted", false));
        // the new LoadingPage passes the licence and routes on
        LoadingPage loading = (LoadingPage) TestSupport.followStartedActivity(page);
        assertEquals(WelcomePage.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectEndsTheApp() {
        EulaPage page = start();
        android.view.ViewGroup buttons = (android.view.ViewGroup) page.findViewById(R.id.eula_accept).getParent();
        // The first child of the buttons' row is taken to be the reject button.
        LoadingPageTest.assertAppEnds(buttons.getChildAt(0));
        assertTrue(page.isFinishing());
        assertFalse(page.getSharedPreferences("user_settings", 0).getBoolean("eula_accepted", false));
    }

    /** Scrolls, then tells the tree observer as the view root does at its next draw (Robolectric draws no frames). */
    private static void scrollTo(ScrollView scroll, int y) throws Exception {
        scroll.scrollTo(0, y);
        TestSupport.idle(1);
        // dispatchOnScrollChanged is not public, so it is found by reflection and made accessible.
        java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
    }
}

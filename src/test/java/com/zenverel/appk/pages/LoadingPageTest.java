/*
 * Robolectric tests for LoadingPage, the start screen that applies the saved theme, checks the
 * version codes in Firestore and routes to EulaPage, WelcomePage or LayoutManager. setUp reads the
 * shared version_codes document and signs out; restore writes the saved data back after every
 * test, because setVersions changes that document for all users. start builds a fresh page and
 * idles before reading what it started. assertAppEnds is shared with EulaPageTest for buttons that
 * must end the process.
 */
package com.zenverel.appk.pages;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContextThemeWrapper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingPageTest {

    private final DocumentReference versions = FirebaseFirestore.getInstance().collection("application_data").document("version_codes");
    /**
     * Filled by setUp's listener and written back by restore; setVersions also copies it, so the
     * read must finish before a test runs.
     */
    private Map<String, Object> savedVersions;

    @Before
    public void setUp() {
        versions.get().addOnSuccessListener(d -> savedVersions = d.getData());
        // Idles so the asynchronous read has delivered the data before the test starts.
        TestSupport.idle(1);
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void restore() {
        versions.set(savedVersions);
        TestSupport.idle(1);
    }

    private LoadingPage start() {
        LoadingPage page = Robolectric.buildActivity(LoadingPage.class).setup().get();
        TestSupport.idle(2);
        return page;
    }

    private void setVersions(long min, long latest) {
        // Copies the saved document so only min_version and latest_version change and the other
        // fields stay as they were.
        Map<String, Object> codes = new HashMap<>(savedVersions);
        codes.put("min_version", min);
        codes.put("latest_version", latest);
        versions.set(codes);
        TestSupport.idle(1);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next start;
     * returns null when nothing was started.
     */
    private String nextStarted(LoadingPage page) {
        Intent next = shadowOf(page).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startRoutesByEulaThenLoginState() throws Exception {
        // A saved theme of 3 must select AppTheme4.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0).edit().putInt("theme", 3).apply();
        LoadingPage page = start();
        // The theme is read back through the shadow because the page stores only its resource id.
        assertEquals((long) R.style.AppTheme4, (long) ((ShadowContextThemeWrapper) Shadow.extract(page)).callGetThemeResId());
        assertEquals(EulaPage.class.getName(), nextStarted(page));

        TestSupport.acceptEula();
        assertEquals(WelcomePage.class.getName(), nextStarted(start()));

        String uid = TestSupport.signInNewUser();
        page = start();
        // Peek leaves the intent queued so followStartedActivity below can still start it.
        Intent main = shadowOf(page).peekNextStartedActivity();
        assertEquals(LayoutManager.class.getName(), main.getComponent().getClassName());
        assertEquals(uid, main.getStringExtra("uid"));
        assertTrue(TestSupport.followStartedActivity(page) instanceof LayoutManager);
    }

    @Test
    public void requiredUpdateOffersOnlyStoreOrQuit() {
        TestSupport.acceptEula();
        setVersions(2, 3);
        LoadingPage page = start();
        assertEquals(page.getString(R.string.update_required_header), ((TextView) page.findViewById(R.id.version_modal_header)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.version_modal).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.version_modal_skip).getVisibility());
        // While the required-update modal is shown, the page starts nothing.
        assertNull(nextStarted(page));

        page.findViewById(R.id.version_modal_submit).performClick();
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The submit button opens the app's store listing through a view intent.
        assertEquals("market://details?id=com.zenverel.appk", store.getDataString());

        // Cancel in the required modal ends the app, as there is no skip.
        assertAppEnds(page.findViewById(R.id.version_modal_cancel));
        assertTrue(page.isFinishing());
    }

    @Test
    public void optionalUpdateSkipCoversThatVersionOnly() {
        TestSupport.acceptEula();
        setVersions(1, 2);
        LoadingPage page = start();
        assertEquals(page.getString(R.string.update_available_header), ((TextView) page.findViewById(R.id.version_modal_header)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.version_modal_skip).getVisibility());
        assertNull(nextStarted(page));

        ((CheckBox) page.findViewById(R.id.version_modal_skip_checkbox)).setChecked(true);
        page.findViewById(R.id.version_modal_cancel).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.version_modal).getVisibility());
        assertEquals(2L, page.getSharedPreferences("user_settings", 0).getLong("skip_version", 0));
        assertEquals(WelcomePage.class.getName(), nextStarted(page));

        // the skipped version no longer asks; a newer one does
        page = start();
        assertEquals(View.GONE, page.findViewById(R.id.version_modal).getVisibility());
        assertEquals(WelcomePage.class.getName(), nextStarted(page));
        // A newer latest_version, 3, is not covered by the stored skip of 2, so the modal returns.
        setVersions(1, 3);
        page = start();
        assertEquals(View.VISIBLE, page.findViewById(R.id.version_modal).getVisibility());

        // cancel without the box: nothing stored, routing goes on
        page.findViewById(R.id.version_modal_cancel).performClick();
        assertEquals(2L, page.getSharedPreferences("user_settings", 0).getLong("skip_version", 0));
        assertEquals(WelcomePage.class.getName(), nextStarted(page));
    }

    /** Clicks the view and checks that the process is killed and System.exit called (turned into an exception here). */
    static void assertAppEnds(View button) {
        // Replaced so System.exit throws instead of stopping the test JVM; the empty
        // checkPermission lets every other check, including restoring the old manager, pass.
        SecurityManager old = System.getSecurityManager();
        try {
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
                @Override public void checkPermission(java.security.Permission perm) { }
            });
        } catch (UnsupportedOperationException noSecurityManager) {
            // On a JVM that refuses to install a security manager, the test is skipped rather than
            // failed.
            Assume.assumeNoException(noSecurityManager);
        }
        try {
            button.performClick();
            fail("the app should end");
        } catch (IllegalStateException | SecurityException expected) {
            // an android:onClick handler's exception arrives wrapped in IllegalStateException
        } finally {
            // Restored in finally so a failing click does not leave the throwing manager in place
            // for later tests.
            System.setSecurityManager(old);
        }
        // The click must also kill the process, checked through the shadow for this process id.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

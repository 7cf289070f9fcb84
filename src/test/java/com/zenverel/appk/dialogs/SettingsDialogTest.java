/*
 * Checks the settings dialog end to end with Robolectric and Firestore behind a new user.
 * openSettings writes the given fields to the user document, waits for the write, starts the main
 * screen, and taps the settings button. The tests then read the account panel, change preferences,
 * name, password and account, and check the stored results. Each change that restarts the app is
 * followed through the shadow activity's queue of started intents.
 */
package com.zenverel.appk.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.*;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.*;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.pages.*;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    /**
     * The last child of the layout manager's parent is the overlay drawn on top.
     */
    static View top(LayoutManager m) {
        ViewGroup root = m.findViewById(R.id.layout_manager_parent);
        return root.getChildAt(root.getChildCount() - 1);
    }

    static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Confirms the dialog on top and returns the class of the activity that started. */
    static String confirmAndFollow(LayoutManager m) {
        top(m).findViewById(R.id.alert_window_submit).performClick();
        // The shadow returns the next started intent and removes it from its queue, so each call
        // sees the activity started by the latest confirm.
        return shadowOf(m).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * One idle step lets the task complete before isSuccessful or getResult is read.
     */
    static <T> com.google.android.gms.tasks.Task<T> done(com.google.android.gms.tasks.Task<T> task) {
        TestSupport.idle(1);
        return task;
    }

    static LayoutManager openSettings(Map<String, Object> userFields) {
        TestSupport.acceptEula();
        String uid = TestSupport.signInNewUser();
        // The fields are written and allowed to settle before the main screen starts, so the
        // dialog reads them.
        FirebaseFirestore.getInstance().collection("users").document(uid).update(userFields);
        TestSupport.idle(1);
        LayoutManager m = TestSupport.startMainScreen();
        m.findViewById(R.id.settings_btn).performClick();
        return m;
    }

    @Test
    public void showsTheAccountAndAppliesTheSettings() throws Exception {
        Map<String, Object> user = new HashMap<>();
        // A Long, the type Firestore hands back for whole numbers.
        user.put("credits", 5L);
        user.put("liked", Arrays.asList("bramboracka", "gulas"));
        LayoutManager m = openSettings(user);
        View d = top(m);
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        assertEquals(email, text(d, R.id.settings_account_email));
        assertEquals(m.getString(R.string.label_account_type_basic), text(d, R.id.settings_account_type));
        // Shown credits are the stored 5 plus one per liked recipe: 5 + 2 = 7.
        assertEquals("7", text(d, R.id.settings_account_croutons));
        // a later write to the user's document keeps the one credit per like
        RecipeRepository.getInstance().addRecipeList("Sunday");
        TestSupport.idle(1);
        assertEquals(7, RecipeRepository.getInstance().getCreditsValue());
        d.findViewById(R.id.settings_account_type_btn).performClick();
        assertTrue(top(m) instanceof AboutDialog);
        m.closeTopOverlay();

        SharedPreferences prefs = m.getSharedPreferences("user_settings", 0);
        d.findViewById(R.id.settings_layout_fullscreen).performClick();
        // The switch is stored in the user_settings preferences and read back by the appearance
        // manager, and confirming restarts through LoadingPage.
        assertTrue(prefs.getBoolean("isFullscreen", false));
        assertTrue(AppearanceManager.getInstance(m).isFullscreen());
        assertEquals(LoadingPage.class.getName(), confirmAndFollow(m));

        ((Selector) d.findViewById(R.id.settings_language)).scrollToPosition(0);
        TestSupport.idle(2);
        assertEquals("cs", prefs.getString("language", null));
        assertEquals(LoadingPage.class.getName(), confirmAndFollow(m));

        d.findViewById(R.id.settings_set_up_ui).performClick();
        assertEquals(TutorialPage.class.getName(), confirmAndFollow(m));

        d.findViewById(R.id.settings_account_name).performClick();
        ((TextView) top(m).findViewById(R.id.alert_window_edit)).setText("Chef Bob");
        top(m).findViewById(R.id.alert_window_submit).performClick();
        TestSupport.idle(1);
        assertEquals("Chef Bob", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Chef Bob", text(d, R.id.settings_account_name));

        // deleting the account signs out and starts again from the welcome page
        String uid = FirebaseAuth.getInstance().getUid();
        d.findViewById(R.id.delete_account).performClick();
        top(m).findViewById(R.id.alert_window_submit).performClick();
        TestSupport.idle(1);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The old credentials no longer sign in, and the user document is gone.
        assertFalse(done(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123")).isSuccessful());
        assertFalse(done(FirebaseFirestore.getInstance().collection("users").document(uid).get()).getResult().exists());
        // The delete restarts from LoadingPage, which goes on to the welcome page since no one is
        // signed in.
        Activity loading = TestSupport.followStartedActivity(m);
        assertTrue(loading instanceof LoadingPage);
        assertEquals(WelcomePage.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changesThePasswordOnlyWhenTheFormIsValid() {
        LayoutManager m = openSettings(new HashMap<>());
        View d = top(m);
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        d.findViewById(R.id.settings_email_parent).performClick();
        // Opening the password form hides the main settings view.
        assertEquals(View.GONE, d.findViewById(R.id.settings_main_view).getVisibility());
        TextView old = d.findViewById(R.id.change_password_old);
        TextView fresh = d.findViewById(R.id.change_password_new);
        TextView repeat = d.findViewById(R.id.change_password_new_repeat);
        View submit = d.findViewById(R.id.change_password_submit);

        fresh.setText("newpass1");
        repeat.setText("newpass1");
        submit.performClick();
        // These refusals show without an idle step, so the form checks them before any server
        // call.
        assertEquals(m.getString(R.string.current_password_error), ShadowToast.getTextOfLatestToast());
        old.setText("secret123");
        repeat.setText("newpass2");
        submit.performClick();
        assertEquals(m.getString(R.string.new_password_error), ShadowToast.getTextOfLatestToast());
        // A mismatch leaves the typed fields in place.
        assertEquals("newpass2", repeat.getText().toString());
        // Two empty new fields match but still count as an invalid new password.
        fresh.setText("");
        repeat.setText("");
        submit.performClick();
        assertEquals(m.getString(R.string.new_password_error), ShadowToast.getTextOfLatestToast());

        // a wrong current password, or a new one the server refuses, changes nothing
        old.setText("wrongpass");
        fresh.setText("newpass1");
        repeat.setText("newpass1");
        submit.performClick();
        TestSupport.idle(1);
        // The current password is checked by the server, so an idle step is needed before the
        // toast.
        assertEquals(m.getString(R.string.current_password_error), ShadowToast.getTextOfLatestToast());
        old.setText("secret123");
        fresh.setText("abc");
        repeat.setText("abc");
        submit.performClick();
        TestSupport.idle(1);
        // A matching new password can pass the form but still be refused by the auth server; the
        // fields are kept.
        assertEquals(m.getString(R.string.password_change_error), ShadowToast.getTextOfLatestToast());
        assertEquals("abc", fresh.getText().toString());

        fresh.setText("newpass1");
        repeat.setText("newpass1");
        submit.performClick();
        TestSupport.idle(1);
        assertEquals(m.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        // After a success all three fields are cleared, so their joined text is empty.
        assertEquals("", old.getText().toString() + fresh.getText() + repeat.getText());
        FirebaseAuth.getInstance().signOut();
        // Signing out and in again with the new password proves the change reached the auth
        // server.
        assertTrue(done(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "newpass1")).isSuccessful());
    }
}

/*
 * Runs the sign-in flow from the launcher: LoadingPage hands over to WelcomePage, which shows or
 * hides its intro, sign-up, log-in and loading fragments. A successful email sign-up, log-in or
 * Facebook log-in ends by starting LayoutManager with the user id. The click helper clears old
 * toasts first and returns the toast the click produced, so each check is one assertion, and user
 * fetches a user document from Firestore. Every test starts from startFromLauncher with nobody
 * signed in, and started consumes the next started intent, so a test can read it only once.
 */
package com.zenverel.appk.pages;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomePageTest {

    private WelcomePage page;

    /** Starts the app from its launcher, licence accepted and nobody signed in, as far as the welcome page. */
    @Before
    public void startFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Acquiring a client for this authority makes Robolectric create the provider and run its
        // onCreate; the client is closed at once because only that side effect is needed.
        ContentProviderClient facebook = context.getContentResolver().acquireContentProviderClient("com.zenverel.appk.FacebookInitProvider");
        if (facebook != null) facebook.close();
        // With nobody signed in, the loading page is expected to start WelcomePage, and the cast
        // below fails the test otherwise.
        FirebaseAuth.getInstance().signOut();
        TestSupport.acceptEula();
        LoadingPage loading = Robolectric.buildActivity(LoadingPage.class).setup().get();
        TestSupport.idle(2);
        page = (WelcomePage) TestSupport.followStartedActivity(loading);
    }

    private static boolean shown(Fragment fragment) {
        return fragment.isAdded() && !fragment.isHidden();
    }

    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private String click(int id) {
        // Resetting first makes the result null when the click shows no toast, instead of some
        // earlier toast.
        ShadowToast.reset();
        page.findViewById(id).performClick();
        TestSupport.idle(2);
        return ShadowToast.getTextOfLatestToast();
    }

    private static DocumentSnapshot user(String uid) {
        // The one-element array lets the lambda store the snapshot; the result is null if the read
        // has not succeeded by the end of the idle.
        DocumentSnapshot[] doc = new DocumentSnapshot[1];
        FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnSuccessListener(d -> doc[0] = d);
        TestSupport.idle(1);
        return doc[0];
    }

    private Intent started() {
        // Takes the intent off the queue, and returns null when nothing was started.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void introFormsAndBackNavigate() {
        assertTrue(shown(page.introFragment));
        assertFalse(shown(page.signUpFragment) || shown(page.logInFragment) || shown(page.loadingFragment));
        // nothing loads on the intro, so no spinner shows
        assertEquals(View.GONE, page.findViewById(R.id.welcome_progress_bar).getVisibility());

        click(R.id.basic);
        assertTrue(shown(page.signUpFragment));
        assertFalse(shown(page.introFragment));
        // Back on the sign-up form returns to the intro instead of finishing the activity.
        page.onBackPressed();
        TestSupport.idle(1);
        assertTrue(shown(page.introFragment));
        assertFalse(page.isFinishing());

        click(R.id.pro);
        assertTrue(shown(page.logInFragment));
        click(R.id.log_in_close);
        assertTrue(shown(page.introFragment));
        assertFalse(shown(page.logInFragment));

        // recreated, as after a rotation, the page holds its four parts once, the intro shown
        WelcomePage again = Robolectric.buildActivity(WelcomePage.class).setup().recreate().get();
        assertEquals(4, again.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(again.introFragment));
    }

    @Test
    public void signUpCreatesAccountAndOpensMainScreen() throws Exception {
        click(R.id.basic);
        // A random address keeps each run from meeting an account that already exists.
        String email = UUID.randomUUID() + "@example.com";
        type(R.id.sign_up_name_edit, email);
        type(R.id.sign_up_password_edit, "secret12");
        type(R.id.sign_up_password_again_edit, "secret12");
        ((CheckBox) page.findViewById(R.id.tac_agreed)).setChecked(true);
        assertEquals(page.getString(R.string.sign_up_success), click(R.id.sign_up_data_send));
        assertTrue(shown(page.loadingFragment));

        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        DocumentSnapshot doc = user(uid);
        // Firestore returns whole numbers as Long, hence 0L and 1L: a new account starts with no
        // credits and a free week pass of 1.
        assertEquals(0L, doc.get("credits"));
        assertEquals(1L, doc.get("free_week_pass"));
        assertEquals(email, doc.getString("email"));
        // peek leaves the intent queued, so followStartedActivity below can still start
        // LayoutManager from it.
        Intent main = shadowOf(page).peekNextStartedActivity();
        assertEquals(LayoutManager.class.getName(), main.getComponent().getClassName());
        assertEquals(uid, main.getStringExtra("uid"));
        assertTrue(TestSupport.followStartedActivity(page) instanceof LayoutManager);
    }

    @Test
    public void signUpRefusesInOrderAndUsedEmail() {
        click(R.id.basic);
        // The checks come in a fixed order: empty fields, then length, then whether the two
        // passwords match, then the terms box; each step fixes only the field the last toast
        // named.
        assertEquals(page.getString(R.string.all_fields_has_to_be_filled_in), click(R.id.sign_up_data_send));
        String email = UUID.randomUUID() + "@example.com";
        type(R.id.sign_up_name_edit, email);
        type(R.id.sign_up_password_edit, "123456");
        type(R.id.sign_up_password_again_edit, "654321");
        // Six characters are refused as too short, while the seven below pass that check.
        assertEquals(page.getString(R.string.password_is_too_short), click(R.id.sign_up_data_send));
        type(R.id.sign_up_password_edit, "1234567");
        assertEquals(page.getString(R.string.passwords_do_not_match), click(R.id.sign_up_data_send));
        type(R.id.sign_up_password_again_edit, "1234567");
        assertEquals(page.getString(R.string.tac_required), click(R.id.sign_up_data_send));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shown(page.signUpFragment));

        // The address is now taken by another account, and signOut leaves nobody signed in before
        // the page tries the same address.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "other123");
        FirebaseAuth.getInstance().signOut();
        TestSupport.idle(1);
        ((CheckBox) page.findViewById(R.id.tac_agreed)).setChecked(true);
        // A taken address keeps the form shown, shows no loading fragment and starts no activity.
        assertEquals(page.getString(R.string.email_in_use), click(R.id.sign_up_data_send));
        assertTrue(shown(page.signUpFragment));
        assertFalse(shown(page.loadingFragment));
        assertNull(started());
    }

    @Test
    public void logInRefusesBadInputAndKeepsTheUserDocument() throws Exception {
        String uid = TestSupport.signInNewUser();
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // Credits are set to 5 so that after the log-in the test can tell whether the document was
        // kept or written anew.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("credits", 5L);
        FirebaseAuth.getInstance().signOut();
        TestSupport.idle(1);

        click(R.id.pro);
        type(R.id.log_in_name_edit, email);
        // The password field is still empty, so the empty-field toast shows.
        assertEquals(page.getString(R.string.all_fields_has_to_be_filled_in), click(R.id.log_in_data_send));
        type(R.id.log_in_password_edit, "wrong-password");
        assertEquals(page.getString(R.string.invalid_user), click(R.id.log_in_data_send));
        assertTrue(shown(page.logInFragment));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(started());

        // This password logs in, so it is the one TestSupport.signInNewUser gave the account.
        type(R.id.log_in_password_edit, "secret123");
        click(R.id.log_in_data_send);
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        // Credits still at 5 show that the log-in left the existing document as it was.
        assertEquals(5L, user(uid).get("credits"));
        assertTrue(TestSupport.followStartedActivity(page) instanceof LayoutManager);
    }

    @Test
    public void footerHidesWhileTheKeyboardIsOpen() {
        View root = page.findViewById(R.id.welcome_background);
        View footer = page.findViewById(R.id.layout1);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // the keyboard leaves 60 % of the window visible (Robolectric takes the visible frame from the display)
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = root.getRootView().getHeight();
        // For example, a root height of 1000 gives a display height of 600 and the footer hides,
        // while 900 shows it again, so the cutoff lies between 60 % and 90 % of the window.
        display.setHeight(height * 3 / 5);
        // A global layout pass is dispatched by hand after each size change so the page reads the
        // new visible height.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, footer.getVisibility());
        display.setHeight(height * 9 / 10);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void facebookLogInSignsInThroughTheButton() throws Exception {
        LoginButton button = page.findViewById(R.id.facebook_login_button);
        button.performClick();
        // The button starts FacebookActivity for a result, and its intent carries the log-in
        // request that the result must answer.
        Intent facebook = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());

        // what FacebookActivity hands back after a successful log-in
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-" + UUID.randomUUID(), FacebookSdk.getApplicationId(), "fb-user-1",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so it is reached by reflection; invoking it with a null
        // target works because it is static.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // receiveResult calls the page's onActivityResult with the intent that started
        // FacebookActivity, RESULT_OK and the built data.
        shadowOf(page).receiveResult(facebook, Activity.RESULT_OK, data);
        TestSupport.idle(2);

        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull(uid);
        // The signed-in user's document has a free week pass of 1, as after an email sign-up.
        assertEquals(1L, user(uid).get("free_week_pass"));
        Intent main = started();
        assertEquals(LayoutManager.class.getName(), main.getComponent().getClassName());
        assertEquals(uid, main.getStringExtra("uid"));
    }
}

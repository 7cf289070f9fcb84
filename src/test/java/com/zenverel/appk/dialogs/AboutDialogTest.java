/*
 * Robolectric tests of AboutDialog and the chef subscription. Without a billing store, the offer
 * screen shows no subscription types and nothing is recorded. Purchases fed straight into the
 * dialog's private static purchase handler show which ones write chef_expiry to the user's
 * document and switch RecipeRepository to chef. The tests then check how the about and settings
 * dialogs change.
 */
package com.zenverel.appk.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.*;
import android.widget.TextView;

import com.android.billingclient.api.*;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.*;
import com.zenverel.appk.pages.subactivities.ChefVersionSelect;
import com.zenverel.appk.services.RecipeRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.*;

import static com.zenverel.appk.dialogs.SettingsDialogTest.top;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    /**
     * Reads the user's document through SettingsDialogTest.done and returns the snapshot.
     */
    static DocumentSnapshot user(String uid) {
        return SettingsDialogTest.done(FirebaseFirestore.getInstance().collection("users").document(uid).get()).getResult();
    }

    /** Hands purchases to the billing listener's handler, as the billing library would report them. */
    static void report(LayoutManager m, int responseCode, String sku, long purchaseTime, int state) throws Exception {
        // Builds the purchase from the JSON the billing library parses, with the given sku,
        // purchase time in milliseconds and purchaseState, plus a fixed order id and token.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.zenverel.appk\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        // The handler is private, so it is looked up by its exact parameter types and made
        // accessible; invoking it with a null target works because it is static.
        Method handler = AboutDialog.class.getDeclaredMethod("onPurchasesUpdated", BillingResult.class, List.class, Context.class);
        handler.setAccessible(true);
        handler.invoke(null, BillingResult.newBuilder().setResponseCode(responseCode).build(), Collections.singletonList(purchase), m);
        TestSupport.idle(1);
    }

    @Test
    public void offersTheSubscriptionButStaysNonChefWithoutAStore() {
        TestSupport.acceptEula();
        String uid = TestSupport.signInNewUser();
        LayoutManager m = TestSupport.startMainScreen();
        m.findViewById(R.id.menu_btn).performClick();
        View about = top(m);
        assertTrue(about instanceof AboutDialog);
        assertEquals(View.GONE, about.findViewById(R.id.subs_show_sub).getVisibility());

        about.findViewById(R.id.subs_show_types).performClick();
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        // The subscription offer opens ChefVersionSelect for a result, with request code 1.
        assertEquals(1, started.requestCode);
        Activity offer = Robolectric.buildActivity(ChefVersionSelect.class, started.intent).setup().get();
        TestSupport.idle(5);
        // With no store to list products, the offer shows no subscription types and still stays
        // open.
        assertEquals(0, ((ViewGroup) offer.findViewById(R.id.sub_types_layout)).getChildCount());
        assertFalse(offer.isFinishing());
        assertFalse(RecipeRepository.getInstance().isChef());
        assertNull(user(uid).get("chef_expiry"));

        about.findViewById(R.id.payments_close).performClick();
        assertFalse(top(m) instanceof AboutDialog);
        // a locked feature offers the subscription too
        m.getPageNavigator().getView().findViewById(R.id.search_by_resource).performClick();
        assertTrue(top(m) instanceof AboutDialog);
    }

    @Test
    public void recordsOnlyACompletedChefPurchaseThatHasNotRunOut() throws Exception {
        TestSupport.acceptEula();
        String uid = TestSupport.signInNewUser();
        LayoutManager m = TestSupport.startMainScreen();
        long now = System.currentTimeMillis();
        String chef = AboutDialog.SubscriptionSku.APPK_CHEF.getSku();

        // Neither a completed response with purchase state 4 nor one with an sku other than the
        // chef sku records an expiry.
        report(m, 0, chef, now, 4);
        report(m, 0, "other_sku", now, 0);
        assertNull(user(uid).get("chef_expiry"));
        report(m, 1, chef, now, 0);
        // Response code 1 shows the payment-cancelled toast and records nothing.
        assertEquals(m.getString(R.string.payment_cancelled), ShadowToast.getTextOfLatestToast());
        assertNull(user(uid).get("chef_expiry"));

        // A purchase made 40 days ago expires one month after it; since a month has at most 31
        // days, that is at least nine days before now, so chef_expiry lies in the past and the
        // user stays non-chef.
        report(m, 0, chef, now - 40L * 24 * 3600 * 1000, 0);
        assertTrue(((Timestamp) user(uid).get("chef_expiry")).toDate().getTime() < now);
        assertFalse(RecipeRepository.getInstance().isChef());

        report(m, 0, chef, now, 0);
        // The expected expiry is the purchase time plus one calendar month, compared to the
        // millisecond.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(now);
        expiry.add(Calendar.MONTH, 1);
        assertEquals(expiry.getTime(), ((Timestamp) user(uid).get("chef_expiry")).toDate());
        assertTrue(RecipeRepository.getInstance().isChef());
        m.findViewById(R.id.menu_btn).performClick();
        // For a chef, the about dialog hides the offer button and shows the subscription panel,
        // and settings shows the chef account type.
        assertEquals(View.GONE, top(m).findViewById(R.id.subs_show_types).getVisibility());
        assertEquals(View.VISIBLE, top(m).findViewById(R.id.subs_show_sub).getVisibility());
        m.findViewById(R.id.settings_btn).performClick();
        assertEquals(m.getString(R.string.account_type_chef), ((TextView) top(m).findViewById(R.id.settings_account_type)).getText().toString());
    }
}

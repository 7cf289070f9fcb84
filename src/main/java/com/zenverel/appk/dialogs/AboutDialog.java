/*
 * Shows the chef subscription screen as an overlay and holds the app-wide Play Billing client that
 * records subscription purchases. The constructor styles the overlay, then either shows the
 * active-subscription panel or wires the offer button to the version picker. getBillingClient
 * builds one static client on first use. Its listener, like connectBilling's query of existing
 * subscriptions, sends every purchase list to onPurchasesUpdated. Completed purchases then go to
 * handlePurchase, which sets the chef expiry in RecipeRepository or acknowledges other products.
 */
package com.zenverel.appk.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.pages.subactivities.ChefVersionSelect;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.github.mmin18.widget.RealtimeBlurView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AboutDialog extends OverlayWindow {
    /**
     * Product ids matched against Purchase.getSkus(); getSku() returns the store id string, not
     * the enum constant's name.
     */
    public enum SubscriptionSku {
        APPK_CHEF("appk_chef");

        private String sku;
        SubscriptionSku(String sku)
        {
            this.sku = sku;
        }

        public String getSku()
        {
            return sku;
        }
    }

    /**
     * One client for the whole process, created on the first getBillingClient call and reused
     * afterwards, so every purchase update goes through the listener installed at that moment.
     */
    private static BillingClient billingClient = null;

    protected AboutDialog(BaseActivity context)
    {
        super(context);
        ConstraintLayout body = (ConstraintLayout) inflate(context, R.layout.modal_chef_about, null);
        this.setWindowContent(body);
        LayoutManager activity = LayoutManager.getInstance();
        // Without the LayoutManager nothing below can be styled or launched, so the overlay closes
        // itself before touching any view.
        if(activity == null)
        {
            close();
            return;
        }
        ((TextView)(findViewById(R.id.appk_header))).setTypeface(AppearanceManager.getInstance(activity).getRollingBackFont());
        if(AppearanceManager.getInstance(activity).isLightMode()) {
            findViewById(R.id.payments_top_bar).setBackgroundColor(Color.parseColor("#B3f7f7f7"));
            findViewById(R.id.payments_bottom_bar).setBackgroundColor(Color.parseColor("#B3f7f7f7"));
            ((RealtimeBlurView)findViewById(R.id.payments_top_bar_blur)).setOverlayColor(Color.parseColor("#B3f7f7f7"));
            ((RealtimeBlurView)findViewById(R.id.payments_close_blur)).setOverlayColor(Color.parseColor("#B3f7f7f7"));
        }
        // An active chef hides the offer and shows the subscription panel; otherwise the offer
        // stays and tapping it starts ChefVersionSelect through the LayoutManager with request
        // code 1.
        if(RecipeRepository.getInstance().isChef()) {
            findViewById(R.id.subs_show_types).setVisibility(View.GONE);
            findViewById(R.id.subs_show_sub).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.subs_show_types).setOnClickListener(v -> {
                activity.startActivityForResult(new Intent(activity, ChefVersionSelect.class), 1);
            });
        // store_item_list is looked up in the activity, not in this overlay; its background,
        // including the light-mode drawable, must be an AnimationDrawable or the cast below throws
        // ClassCastException.
        if(AppearanceManager.getInstance(activity).isLightMode()) activity.findViewById(R.id.store_item_list).setBackground(activity.getDrawable(R.drawable.menu_button_bg_final_white));
        AnimationDrawable background = (AnimationDrawable) activity.findViewById(R.id.store_item_list).getBackground();
        // Each frame fades in and out over 3000 ms, so consecutive frames cross-fade slowly.
        background.setEnterFadeDuration(3000);
        background.setExitFadeDuration(3000);
        background.start();
        findViewById(R.id.payments_close).setOnClickListener(v -> {
            close();
        });
    }

    public static BillingClient getBillingClient(Context activity)
    {
        // The Context passed on the first call is captured by the listener and used for all later
        // toasts, even when a different Context is passed afterwards.
        if(billingClient == null) {
            BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(activity);
            billingClientBuilder.setListener((billingResult, purchases1) -> {
                onPurchasesUpdated(billingResult, purchases1, activity);
            });
            // The Play Billing library requires pending purchases to be enabled before build().
            billingClientBuilder.enablePendingPurchases();
            billingClient = billingClientBuilder.build();
        }
        return billingClient;
    }

    private static void handlePurchase(Purchase purchase, Context activity) {
        // Expiry is the purchase time plus one calendar month; Calendar.add clamps the day when
        // the next month is shorter, so a purchase on the 31st expires on the last day of the
        // following month.
        if(purchase.getSkus().contains(SubscriptionSku.APPK_CHEF.getSku()))
        {
            Calendar today = Calendar.getInstance();
            today.setTime(new Date(purchase.getPurchaseTime()));
            Calendar expiryDate = Calendar.getInstance();
            expiryDate.setTime(today.getTime());
            expiryDate.add(Calendar.MONTH, 1);
            RecipeRepository.getInstance().setChefExpiry(expiryDate);
        }
        else if(!purchase.isAcknowledged()) {
            // Only purchases of other products reach this branch, and only unacknowledged ones are
            // sent; the result callback is ignored.
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
            acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParamsParam = acknowledgePurchaseParams.build();
            getBillingClient(activity).acknowledgePurchase(acknowledgePurchaseParamsParam, billingResult -> {
            });
        }
    }

    public static void connectBilling(LayoutManager context) {
        BillingClient billingClient = AboutDialog.getBillingClient(context);
        // When setup finishes, owned subscriptions go through the same onPurchasesUpdated path as
        // new purchases, so a subscription bought earlier restores the chef expiry.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // queryPurchases answers synchronously from the library's local purchase cache.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
                onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList(), context);
            }

            // A lost connection is not retried here; a later connectBilling call starts a new
            // connection.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private static void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, Context activity) {
        // Code 0 with a list handles each completed purchase; code 1 shows the cancelled toast;
        // any other code shows the failure toast unless the list is null. For example, code 0 with
        // a null list falls through to the null check and returns silently.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                // 1 marks a completed purchase
                if (purchase.getPurchaseState() == 1) {
                    handlePurchase(purchase, activity);
                }
            }
        } else if (billingResult.getResponseCode() == 1) {
            Toast.makeText(activity, activity.getString(R.string.payment_cancelled), Toast.LENGTH_LONG).show();
        } else if (purchases == null) {
            return;
        } else {
            Toast.makeText(activity, activity.getString(R.string.payment_unsuccessful), Toast.LENGTH_LONG).show();
        }
    }
}

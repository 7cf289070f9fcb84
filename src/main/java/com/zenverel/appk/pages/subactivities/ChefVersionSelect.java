/*
 * Lists the APPK_CHEF subscription from Google Play Billing and lets the user buy it. onCreate
 * builds a BillingClient whose purchase listener restarts the app through LoadingPage once a
 * purchase is complete, and then connects it. When setup succeeds, the details for that one
 * subscription SKU are queried, and each returned SkuDetails becomes a tappable row in
 * sub_types_layout. A tap calls launchPurchase, and the result comes back to the purchase
 * listener.
 */
package com.zenverel.appk.pages.subactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bumptech.glide.Glide;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.dialogs.AboutDialog;
import com.zenverel.appk.pages.LoadingPage;

import java.util.ArrayList;
import java.util.List;

public class ChefVersionSelect extends AppCompatActivity {

    /**
     * Built and connected in onCreate, then used by both the SKU query and launchPurchase.
     */
    private BillingClient billingClient;

    /**
     * Each tap builds new flow parameters for a single SkuDetails.
     */
    private void launchPurchase(SkuDetails skuDetails) {
        BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
        billingFlowParams.setSkuDetails(skuDetails);
        billingClient.launchBillingFlow(this, billingFlowParams.build()); // the responses are received in the listener set on the builder in onCreate()
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.chef_version_select);

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The purchase listener gets the results of every billing flow this client starts.
        builder.setListener((billingResult, list) -> {
            // response code 0 means success, purchase state 1 means purchased
            if (billingResult.getResponseCode() == 0 && list != null) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == 1) {
                        // System.exit ends the process right after the LoadingPage launch is
                        // requested, so later purchases in the list are never checked.
                        startActivity(new Intent(ChefVersionSelect.this, LoadingPage.class));
                        System.exit(0);
                    }
                }
            }
        });
        // Pending purchases are enabled before build so the client accepts purchases that have not
        // completed yet.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // The connection is asynchronous, so the SKU list is only requested after setup reports
        // response code 0; on any other code the screen stays empty.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // The billing client is ready.

                    List<String> skuList = new ArrayList<>();
                    // Only the APPK_CHEF subscription is queried, so at most one row appears.
                    skuList.add(AboutDialog.SubscriptionSku.APPK_CHEF.getSku());
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Type "subs" queries subscriptions rather than one-time products.
                    params.setSkusList(skuList).setType("subs");
                    billingClient.querySkuDetailsAsync(params.build(), (billingResult1, sList) -> {
                        // Process the result.
                        if (sList != null && !sList.isEmpty()) {
                            for (SkuDetails skuDetails : sList) {

                                // The row is inflated without a parent and added to
                                // sub_types_layout at the end of this loop.
                                LinearLayout skuItem = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.store_credits_item, null);
                                // A null or empty icon URL leaves the row's image view as
                                // inflated.
                                if (skuDetails.getIconUrl() != null && !skuDetails.getIconUrl().isEmpty()) {
                                    Glide
                                            .with(getApplicationContext())
                                            .load(skuDetails.getIconUrl())
                                            .into((ImageView) skuItem.findViewById(R.id.image));
                                }
                                ((Note) skuItem.findViewById(R.id.item_title)).setText(skuDetails.getTitle());
                                ((Note) skuItem.findViewById(R.id.item_description)).setText(skuDetails.getDescription());
                                ((Note) skuItem.findViewById(R.id.item_price)).setText(skuDetails.getPrice());
                                // Each listener captures its own skuDetails, so a tap buys the
                                // product shown in that row.
                                skuItem.setOnClickListener((view) -> {
                                    launchPurchase(skuDetails);
                                });
                                (((LinearLayout) findViewById(R.id.sub_types_layout))).addView(skuItem);
                            }
                        }
                    });
                }
            }

            // A lost connection is ignored and never reconnected, so later purchases need the
            // screen to be opened again.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }
}

package com.zenverel.appk.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;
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

    private static com.android.billingclient.api.a_2 billingClient = null;

    protected AboutDialog(BaseActivity context)
    {
        super(context);
        ConstraintLayout body = (ConstraintLayout) inflate(context, R.layout.modal_chef_about, null);
        this.setWindowContent(body);
        LayoutManager activity = LayoutManager.getInstance();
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
        if(RecipeRepository.getInstance().isChef()) {
            findViewById(R.id.subs_show_types).setVisibility(View.GONE);
            findViewById(R.id.subs_show_sub).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.subs_show_types).setOnClickListener(v -> {
                activity.startActivityForResult(new Intent(activity, ChefVersionSelect.class), 1);
            });
        if(AppearanceManager.getInstance(activity).isLightMode()) activity.findViewById(R.id.store_item_list).setBackground(activity.getDrawable(R.drawable.menu_button_bg_final_white));
        AnimationDrawable background = (AnimationDrawable) activity.findViewById(R.id.store_item_list).getBackground();
        background.setEnterFadeDuration(3000);
        background.setExitFadeDuration(3000);
        background.start();
        findViewById(R.id.payments_close).setOnClickListener(v -> {
            close();
        });
    }

    public static com.android.billingclient.api.a_2 getBillingClient(Context activity)
    {
        if(billingClient == null) {
            com.android.billingclient.api.a_2.a_3 billingClientBuilder = com.android.billingclient.api.a_2.a(activity);
            billingClientBuilder.a((billingResult, purchases1) -> {
                onPurchasesUpdated(billingResult, purchases1, activity);
            });
            billingClientBuilder.b();
            billingClient = billingClientBuilder.a();
        }
        return billingClient;
    }

    private static void handlePurchase(h_2 purchase, Context activity) {
        if(purchase.f().equals(SubscriptionSku.APPK_CHEF.getSku()))
        {
            Calendar today = Calendar.getInstance();
            today.setTime(new Date(purchase.c()));
            Calendar expiryDate = Calendar.getInstance();
            expiryDate.setTime(today.getTime());
            expiryDate.add(Calendar.MONTH, 1);
            RecipeRepository.getInstance().setChefExpiry(expiryDate);
        }
        else if(!purchase.g()) {
            f_2.a_2 acknowledgePurchaseParams = f_2.c();
            acknowledgePurchaseParams.a(purchase.d());
            f_2 acknowledgePurchaseParamsParam = acknowledgePurchaseParams.a();
            getBillingClient(activity).a(acknowledgePurchaseParamsParam, (f_1, s) -> {
            });
        }
    }

    public static void connectBilling(LayoutManager context) {
        com.android.billingclient.api.a_2 billingClient = AboutDialog.getBillingClient(context);
        billingClient.a(new c_2() {
            @Override
            public void a(e_2 billingResult) {
                h_2.a_2 purchasesResult = billingClient.a("subs");
                onPurchasesUpdated(purchasesResult.a(), purchasesResult.b(), context);
            }

            @Override
            public void a() {
            }
        });
    }

    private static void onPurchasesUpdated(e_2 billingResult, List<h_2> purchases, Context activity) {
        if (billingResult.a() == 0 && purchases != null) {
            for (h_2 purchase : purchases) {
                // 1 marks a completed purchase
                if (purchase.b() == 1) {
                    handlePurchase(purchase, activity);
                }
            }
        } else if (billingResult.a() == 1) {
            Toast.makeText(activity, activity.getString(R.string.payment_cancelled), Toast.LENGTH_LONG).show();
        } else if (purchases == null) {
            return;
        } else {
            Toast.makeText(activity, activity.getString(R.string.payment_unsuccessful), Toast.LENGTH_LONG).show();
        }
    }
}

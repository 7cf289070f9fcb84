// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (not served), see MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}

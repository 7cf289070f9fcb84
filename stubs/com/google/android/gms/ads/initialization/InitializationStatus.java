// Stand-in for Google Mobile Ads' InitializationStatus (not served): handed to
// OnInitializationCompleteListener by MobileAds.initialize; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

/* Stand-in for the Google Mobile Ads SDK (not served by a registry here): it loads no ad; every load reports "no fill", so the app's own no-ad paths run. Only the members the app calls. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}

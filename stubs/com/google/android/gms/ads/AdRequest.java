/* Stand-in for the Google Mobile Ads SDK (not served by a registry here): it loads no ad; every load reports "no fill", so the app's own no-ad paths run. Only the members the app calls. */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

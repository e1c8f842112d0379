/* Stand-in for the Google Mobile Ads SDK (not served by a registry here): it loads no ad; every load reports "no fill", so the app's own no-ad paths run. Only the members the app calls. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Height is width/8 held to 50–90, not the SDK's device-based height.
        return new AdSize(width, Math.max(50, Math.min(90, width / 8)));
    }

    public static AdSize getPortraitInlineAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, width / 2));
    }
}

package com.welrovan.smart.android.core.utils;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

/** Tells whether a url can open in a custom tab. */
public final class CustomTabActivityHelper {
    private CustomTabActivityHelper() {
    }

    /** True for an http(s) url when an installed browser offers custom tabs. */
    public static boolean canChromeTabOpen(Activity activity, CustomTabsIntent intent, String url) {
        // A missing activity, intent or url is treated as unopenable rather than failing.
        if (activity == null || intent == null || url == null) {
            return false;
        }
        // The url is trimmed before parsing so stray spaces do not hide its scheme; a url without
        // a scheme gives a null scheme and is refused.
        String scheme = Uri.parse(url.trim()).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // A null package means no installed app was found to serve custom tabs.
        return CustomTabsHelper.getPackageNameToUse(activity) != null;
    }
}

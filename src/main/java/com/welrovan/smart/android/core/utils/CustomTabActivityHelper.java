package com.welrovan.smart.android.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

/** Tells whether a url can open in a custom tab. */
public final class CustomTabActivityHelper {
    private CustomTabActivityHelper() {
    }

    /** True for an http(s) url when an installed browser offers the custom tabs service. */
    public static boolean canChromeTabOpen(Activity activity, CustomTabsIntent intent, String url) {
        if (activity == null || intent == null || url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> browsers = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0);
        for (ResolveInfo info : browsers) {
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            service.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(service, 0) != null) {
                return true;
            }
        }
        return false;
    }
}

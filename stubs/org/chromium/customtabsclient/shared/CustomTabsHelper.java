package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

/**
 * Stand-in for the custom-tabs sample helper (not served by any registry): picks the browser that
 * opens custom tabs, the default browser first.
 */
public final class CustomTabsHelper {
    private CustomTabsHelper() {
    }

    /** The package of a browser offering the custom tabs service, or null when none does. */
    public static String getPackageNameToUse(Context context) {
        // Recomputed on every call here; the sample helper caches the chosen package.
        PackageManager pm = context.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo preferred = pm.resolveActivity(view, 0);
        if (preferred != null && preferred.activityInfo != null
                && supportsCustomTabs(pm, preferred.activityInfo.packageName)) {
            return preferred.activityInfo.packageName;
        }
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            if (supportsCustomTabs(pm, info.activityInfo.packageName)) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    private static boolean supportsCustomTabs(PackageManager pm, String packageName) {
        Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        service.setPackage(packageName);
        return pm.resolveService(service, 0) != null;
    }
}

/*
 * Lists every activity that answers the launcher's main intent, keeps those SearchAppFilter lets
 * show, and makes each an AppResult labelled with its app name. The exclusions in the search
 * settings are not applied at load time. They are checked in accept on each query, so excluding or
 * restoring an app takes effect at once, with no reload.
 */
package com.welrovan.smart.android.search.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.search.result.AppResult;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.List;

/** The launcher activities of the installed apps, less those excluded in the search settings. */
public class AppProvider extends Provider<AppResult> {
    public AppProvider(Context context) {
        super(context);
    }

    @Override
    protected List<AppResult> load() {
        PackageManager pm = context.getPackageManager();
        SearchAppFilter filter = new SearchAppFilter();
        List<AppResult> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (filter.shouldShowApp(component)) {
                apps.add(new AppResult(component, info.loadLabel(pm).toString()));
            }
        }
        return apps;
    }

    @Override
    protected boolean accept(AppResult item) {
        // The check uses the component's flattened "package/class" form, which is the same form
        // AppResult.onMenuItem stores when it excludes an app.
        return !SearchSettings.get().excludeAppInSearch().contains(item.component.flattenToString());
    }
}

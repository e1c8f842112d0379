package com.welrovan.smart.android.search.result;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupMenu;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;

/** An installed app's launcher activity. */
public class AppResult extends Result {
    public final ComponentName component;
    private Drawable icon;

    public AppResult(ComponentName component, String name) {
        super("app://" + component.flattenToString(), name);
        this.component = component;
    }

    @Override
    public Drawable getIcon(Context context) {
        // The icon is loaded once per result and reused. A component that cannot be found gets the
        // package manager's default activity icon instead.
        if (icon == null) {
            try {
                icon = context.getPackageManager().getActivityIcon(component);
            } catch (PackageManager.NameNotFoundException e) {
                icon = context.getPackageManager().getDefaultActivityIcon();
            }
        }
        return icon;
    }

    @Override
    protected void doLaunch(Launcher launcher, View v) {
        // When launcher.startLocked returns true for this component, no intent is started here.
        if (launcher.startLocked(component)) return;
        Utilities.startActivitySafely(launcher, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }

    @Override
    protected void addMenuItems(PopupMenu menu) {
        // The string resource id is also used as the menu item id, and onMenuItem matches on it.
        menu.getMenu().add(0, R.string.search_exclude_app, 0, R.string.search_exclude_app);
    }

    /** Excluding adds the app to the search settings' list, so no search or history shows it. */
    @Override
    protected boolean onMenuItem(View layout, ResultAdapter adapter, int itemId) {
        if (itemId != R.string.search_exclude_app) return false;
        // Works on a copy, appends the component, and saves the whole list back through the
        // settings before the row leaves the adapter.
        ArrayList<String> excluded = new ArrayList<>(SearchSettings.get().excludeAppInSearch());
        excluded.add(component.flattenToString());
        SearchSettings.get().excludeAppInSearch(layout.getContext(), excluded);
        adapter.removeResult(this);
        return true;
    }
}

package com.welrovan.smart.android.search.result;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;

/** A system settings screen, opened by its action. */
public class SettingsResult extends Result {
    public final String action;

    public SettingsResult(String action, String name) {
        super("setting://" + action, name);
        this.action = action;
    }

    @Override
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_search_settings);
    }

    @Override
    protected void doLaunch(Launcher launcher, View v) {
        // No component is set, so the system resolves whichever activity answers the action.
        Utilities.startActivitySafely(launcher, new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

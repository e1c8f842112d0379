package com.welrovan.smart.android.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

/** Checks and changes which app is the default home screen. */
public final class HomeUtils {
    private HomeUtils() {
    }

    /** True when this app's activity answers the HOME intent by default. */
    public static boolean isDefaultSet(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With no default chosen, the system's resolver is returned; its package isn't this app's,
        // so the result is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Lets the user pick the default home app: the system's home settings, else the HOME chooser.
     * The activity class is the one the user comes back to, brought to the front afterwards.
     */
    public static void selectHome(Activity activity, Class<?> back) {
        Intent settings = new Intent(Settings.ACTION_HOME_SETTINGS);
        try {
            // Only a missing or forbidden home settings screen falls through to the chooser.
            activity.startActivity(settings);
            return;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        // The chooser lists every app that handles HOME.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(Intent.createChooser(home, null));
        } catch (ActivityNotFoundException e) {
            // The last resort only brings the given activity forward and offers no choice. A
            // SecurityException here isn't caught.
            activity.startActivity(new Intent(activity, back).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    /**
     * Drops the remembered default home choice by toggling the launcher's component, so the next
     * HOME press asks again.
     */
    public static void cleanHome(Activity launcher) {
        PackageManager pm = launcher.getPackageManager();
        ComponentName component = launcher.getComponentName();
        try {
            // Disabled first, then set back to default; DONT_KILL_APP keeps this process alive
            // through both changes.
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        } catch (SecurityException e) {
            // On failure the remembered choice stays as it was.
            e.printStackTrace();
        }
    }
}

/*
 * Builds and shows the launcher's modal prompts: app rating, notification access, app-lock
 * accessibility consent, social links, default home, theme apply, theme rating, a generic
 * two-button confirm and new-theme promos. Each show method inflates a layout into a title-less
 * Dialog with a transparent window background, wires click listeners, and shows the dialog through
 * runOnUiThread after checking that the activity is neither finishing nor destroyed. The
 * theme-rating methods share the private "_theme_rate" preferences. launchTheme and
 * showThemeRateDialog write per-package "time_" timestamps, showThemeRateDialog also raises a
 * per-package "count" value, and getRateThemePackage reads both to decide whether a rating prompt
 * is due. getIconFromPackageName supplies the icons shown in the default-home and theme dialogs.
 */
package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.AppSettings;

public class DialogUtils {

    /**
     * Loads another package's app icon at high density. It tries the xxxhdpi drawable and then the
     * xxhdpi drawable from that package's own resources, ignoring any failure there, and falls
     * back to ApplicationInfo.loadIcon. It returns null only when the package lookup in the
     * fallback fails.
     */
    public static Drawable getIconFromPackageName(String packageName, Context context) {
        PackageManager pacageManager = context.getPackageManager();
        try {
            //1. pack manager instance and package info
            PackageInfo packageInfo = pacageManager.getPackageInfo(packageName, 0);
            //2. create a context for the external package
            Context otherContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            // The package's own Resources are needed because the icon resource id in packageInfo
            // only resolves against that package's resource table.
            Resources otherLibResource = otherContext.getResources();
            //3. access the external icon at xxxhigh density, falling back to xxhigh
            Drawable drawable = otherLibResource.getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XXXHIGH);
            if (drawable == null) {
                drawable = otherLibResource.getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XXHIGH);
            }
            if (drawable != null) {
                return drawable;
            }
        } catch (Exception e) {
        }
        // Reached when both density lookups return null or throw. Looking the package up again
        // makes a missing package yield null instead of an exception.
        ApplicationInfo ai;
        try {
            ai = pacageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return ai.loadIcon(pacageManager);
    }

    /**
     * Asks the user to rate this app. The rate button dismisses first and then opens the store
     * page for this app's own package through ThemeUtils.
     */
    public static void showRateDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        // The no-title feature must be requested before setContentView. The transparent background
        // lets the inflated layout's own shape show instead of the default dialog frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View dialogView = activity.getLayoutInflater().inflate(R.layout.layout_boost_rate, null);
        dialog.setContentView(dialogView);

        dialogView.findViewById(R.id.btn_boost_rate).setOnClickListener(view -> {
            dialog.dismiss();
            ThemeUtils.openMarketPackage(activity, activity.getPackageName());
        });

        dialogView.findViewById(R.id.btn_boost_rate_later).setOnClickListener(view -> dialog.dismiss());

        // Showing a dialog for an activity that is finishing or destroyed fails with a window
        // token error. The state is therefore checked inside the posted runnable, at the moment it
        // runs.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * The OK button passes requestCode to Launcher.onNotificationAccess before dismissing. Cancel
     * only dismisses.
     */
    public static void showNotificationDialog(final Launcher activity, final int requestCode) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_notification_layout, null);
        dialog.setContentView(dialogView);

        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(view -> dialog.dismiss());

        dialogView.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            activity.onNotificationAccess(requestCode);
            dialog.dismiss();
        });

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Consent gate for app lock: the accessibility settings screen opens only after the user ticks
     * the checkbox, and the result comes back to the activity under requestCode.
     */
    public static void showLockAccessibilityDialog(final Activity activity, final int requestCode) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_layout_enable_lock, null);
        dialog.setContentView(dialogView);

        View lin_check_yes = dialogView.findViewById(R.id.lin_check_yes);
        CheckBox check_yes = dialogView.findViewById(R.id.check_yes);

        // Tapping anywhere on the row toggles the box, so the whole row acts as its touch target.
        lin_check_yes.setOnClickListener(view -> check_yes.toggle());

        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(view -> dialog.dismiss());

        dialogView.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            // While the box is unchecked the dialog stays open and a toast explains why.
            if (!check_yes.isChecked()) {
                Toast.makeText(activity, R.string.toast_accessibility, Toast.LENGTH_LONG).show();
            } else {
                dialog.dismiss();
                // Any exception from starting the settings screen is ignored. The toast below
                // still shows whether or not the screen opened.
                try {
                    activity.startActivityForResult(AccessibilityUtils.getAccessibilitySettingsIntent(), requestCode);
                } catch (Exception e) {
                }
                Toast.makeText(activity, R.string.toast_accessibility_required, Toast.LENGTH_LONG).show();
            }
        });

        // Here the activity state is checked at call time, not when the posted show runs.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }

    /**
     * Tapping a social or share row leaves the dialog open; only the cancel button dismisses it.
     */
    public static void openSocialDialog(final FragmentActivity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_social_layout, null);
        dialog.setContentView(dialogView);

        dialogView.findViewById(R.id.lin_fblike).setOnClickListener(v -> {
            // Opens the dedicated app when its package is installed, and otherwise the same page
            // in a browser.
            if (Utilities.isPackageInstalled(activity, "com.facebook.katana")) {
                Utilities.openFacebookApp(activity);
            } else {
                Utilities.openFbInBrowser(activity);
            }
        });

        dialogView.findViewById(R.id.lin_insta).setOnClickListener(v -> Utilities.openInsta(activity));

        dialogView.findViewById(R.id.lin_yt).setOnClickListener(v -> Utilities.openYoutube(activity));

        dialogView.findViewById(R.id.lin_wa).setOnClickListener(v -> Utilities.openWA(activity));

        dialogView.findViewById(R.id.lin_share).setOnClickListener(v -> ThemeUtils.shareLauncher(activity));

        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Shown only while this launcher is not the default home. Both buttons dismiss, call
     * activity.boost and then run runnable. If the default is already set, or the dialog is closed
     * with back or an outside touch, this method never runs runnable.
     */
    public static void showDefaultFirstDialog(final Launcher activity, final Runnable runnable) {
        if (HomeUtils.isDefaultSet(activity)) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogView = activity.getLayoutInflater().inflate(R.layout.cling_setdefault_layout, null);
        dialog.setContentView(dialogView);

        // Uses this app's own icon. If none resolves, the layout's image stays.
        Drawable dd = getIconFromPackageName(activity.getPackageName(), activity);
        if (dd != null) {
            ((ImageView) dialogView.findViewById(R.id.theme_icon)).setImageDrawable(dd);
        }

        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(view -> {
            dialog.dismiss();
            activity.boost();
            runnable.run();
        });

        dialogView.findViewById(R.id.dialog_ok).setOnClickListener(view -> {
            dialog.dismiss();
            // selectHome is called with Launcher.class before boost and runnable, so it happens
            // first.
            HomeUtils.selectHome(activity, Launcher.class);
            activity.boost();
            runnable.run();
        });

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Callback-free variant. It shows the bundled home icon, and OK calls HomeUtils.selectHome.
     */
    public static void showDefaultDialog(final Activity activity) {
        if (HomeUtils.isDefaultSet(activity)) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_setdefault_layout, null);
        dialog.setContentView(dialogView);
        ImageButton closeT = (ImageButton) dialogView.findViewById(R.id.dialog_cancel);
        ((ImageView) dialogView.findViewById(R.id.theme_icon)).setImageResource(R.drawable.ic_launcher_home);

        closeT.setOnClickListener(view -> {
            // The close button ignores taps once the activity is going away.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            dialog.dismiss();
        });

        // Click listeners already run on the UI thread, so runOnUiThread executes this block at
        // once.
        dialogView.findViewById(R.id.dialog_ok).setOnClickListener(view -> activity.runOnUiThread(() -> {
            dialog.dismiss();
            HomeUtils.selectHome(activity, Launcher.class);
        }));

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Offers to apply an installed theme, with title filled into the message. Apply sends a
     * broadcast carrying the package under the "package" extra through the application context.
     * Nothing is shown when ProUtils does not report the package installed.
     */
    public static void showThemeDialog(final Activity activity, String title, final String packageName) {
        if (!ProUtils.INSTANCE.isInstalled(packageName)) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        // The background is set before requestWindowFeature here. Both calls still come before
        // setContentView, which is the order the feature request needs.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_theme_layout, null);
        dialog.setContentView(dialogView);
        ((TextView) dialogView.findViewById(R.id.dialog_theme_name)).setText(activity.getString(R.string.dialog_theme_message, title));
        ImageButton closeT = (ImageButton) dialogView.findViewById(R.id.dialog_cancel);

        Drawable dd = getIconFromPackageName(packageName, activity);
        if (dd != null) {
            ((ImageView) dialogView.findViewById(R.id.theme_icon)).setImageDrawable(dd);
        }

        closeT.setOnClickListener(view -> dialog.dismiss());

        dialogView.findViewById(R.id.dialog_apply).setOnClickListener(view -> {
            dialog.dismiss();
            activity.getApplicationContext().sendBroadcast(
                    new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGE").putExtra("package", packageName));
        });

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Records when a theme was applied, so getRateThemePackage measures its waiting time from this
     * moment. Null, empty and this launcher's own package are ignored.
     */
    public static void launchTheme(Activity activity, String packageName) {
        if (packageName == null || packageName.isEmpty() || packageName.equals("com.welrovan.smart.android")) {
            return;
        }
        SharedPreferences prefa = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        prefa.edit().putLong("time_" + packageName, System.currentTimeMillis()).apply();
    }


    /**
     * Returns the current icon pack package if its rate prompt is due, else null. Only packages
     * starting with "com.welrovan.smart", other than the launcher itself, qualify.
     */
    public static String getRateThemePackage(Activity activity) {
        String packageName = AppSettings.get().getIconPack();
        if (packageName == null || packageName.equals("com.welrovan.smart.android") || !packageName.startsWith("com.welrovan.smart")) {
            return null;
        }
        SharedPreferences pref = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        // count is how many rating prompts were shown, raised by 5 after a rate tap. time is the
        // last apply or prompt. A missing time reads as 0, so diff equals the current epoch millis
        // and the prompt is due at once.
        int count = pref.getInt("count" + packageName, 0);
        long time = pref.getLong("time_" + packageName, 0);
        long diff = System.currentTimeMillis() - time;
        // The wait grows with count: 0 needs 10 min (600,000 ms), 1–2 need 10 h (36,000,000 ms),
        // 3–4 need 24 h (86,400,000 ms), and 5 or more need 48 h (172,800,000 ms). For example,
        // count 2 with the last prompt 11 h ago returns the package, while 9 h ago returns null.
        if (count < 1) {
            if (diff > 10 * 60 * 1000) {
                return packageName;
            }
        } else if (count < 3) {
            if (diff > 10 * 60 * 60 * 1000) {
                return packageName;
            }
        } else if (count < 5) {
            if (diff > 24 * 60 * 60 * 1000) {
                return packageName;
            }
        } else {
            if (diff > 48 * 60 * 60 * 1000) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Shows the rating prompt for a theme package. If its label cannot be loaded, it returns
     * before touching preferences.
     */
    public static void showThemeRateDialog(final Activity activity, final String packageName) {
        CharSequence title;
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            title = applicationInfo.loadLabel(packageManager);
        } catch (Exception e) {
            return;
        }

        SharedPreferences pref = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        int count = pref.getInt("count" + packageName, 0);
        final SharedPreferences.Editor prefEditor = pref.edit();
        // The prompt is counted and time-stamped before the dialog is built. It therefore counts
        // even when the activity is finishing and the dialog never shows, and it restarts the wait
        // checked by getRateThemePackage.
        prefEditor.putLong("time_" + packageName, System.currentTimeMillis()).putInt("count" + packageName, count + 1).apply();

        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_rate_theme_layout, null);
        dialog.setContentView(dialogView);
        ((TextView) dialogView.findViewById(R.id.dialog_theme_name)).setText(activity.getString(R.string.dialog_rate_theme_message, title));
        ImageButton closeT = (ImageButton) dialogView.findViewById(R.id.dialog_cancel);

        Drawable dd = getIconFromPackageName(packageName, activity);
        if (dd != null) {
            ((ImageView) dialogView.findViewById(R.id.theme_icon)).setImageDrawable(dd);
        }

        closeT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.dialog_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // count still holds the value read before the increment, so this stores count+5.
                // On a first prompt, for example, the stored count goes from 0 to 1 on show and to
                // 5 after rate, which moves the package into the 48 h tier.
                prefEditor.putInt("count" + packageName, count + 5).apply();
                ThemeUtils.openMarketPackage(activity, packageName);
            }
        });

        // The state is checked now and again when the posted runnable runs, because the activity
        // may finish in between.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Resource-id overload. All four ids are resolved with getString, so each must be a valid
     * string id.
     */
    public static void showTwoDialog(Activity activity, int title, int subtitle, int okRes, int noRes, final Runnable okl) {
        showTwoDialog(activity, activity.getString(title), activity.getString(subtitle), activity.getString(okRes), activity.getString(noRes), okl);
    }

    /**
     * Generic confirm dialog. Null title or button texts keep the layout's defaults, a null
     * subtitle hides that view, and okl may be null. The negative button only dismisses, and okl
     * runs after the positive button dismisses.
     */
    public static void showTwoDialog(Activity activity, String title, final String subtitle, String okRes, String noRes, final Runnable okl) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_two_button, null);
        dialog.setContentView(dialogView);

        if (title != null) {
            ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(title);
        }

        if (subtitle != null) {
            ((TextView) dialogView.findViewById(R.id.dialog_subtitle)).setText(subtitle);
        } else {
            dialogView.findViewById(R.id.dialog_subtitle).setVisibility(View.GONE);
        }

        Button button = (Button) dialogView.findViewById(R.id.dialog_negative);
        if (noRes != null) {
            button.setText(noRes);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button button1 = (Button) dialogView.findViewById(R.id.dialog_positive);
        if (okRes != null) {
            button1.setText(okRes);
        }
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (okl != null) {
                    okl.run();
                }
            }
        });

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Promotes a new theme with a remote promo image. It is skipped for packages outside
     * "com.welrovan.smart" and when the activity is finishing. httpIcon is not read here.
     */
    public static void showNewThemeDialog(final Activity activity, final DyThemeEntity theme, String httpIcon, String httpPromo) {
        if (!theme.getPackageName().startsWith("com.welrovan.smart") || activity.isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_newtheme_layout, null);
        dialog.setContentView(dialogView);

        // Glide is given the application context, so the promo request follows the application's
        // lifecycle rather than this activity's.
        Glide.with(activity.getApplicationContext()).load(httpPromo).into(((ImageView) dialogView.findViewById(R.id.image_promo)));

        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(view -> dialog.dismiss());

        dialogView.findViewById(R.id.dialog_download).setOnClickListener(view -> {
            ThemeUtils.openMarketPackage(activity, theme.getPackageName());
            dialog.dismiss();
        });

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }
}

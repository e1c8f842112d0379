/*
 * Static helpers that post and cancel a launcher's reminder notifications and keep their
 * notification channels in place, and on each load choose at most one prompt dialog from launch
 * counters and timestamps in SharedPreferences. On Android O and later, getNotificationChannelId
 * runs before each builder is made, so the channel exists when the notification is posted. The two
 * reminders that ask the user to set this app as the default home reuse notification id 234 and
 * request code 3, so each replaces the other. animateThemeView and resetState share the animating
 * flag: the first sets a shine effect on the theme shortcut, and the second restores its icon.
 */
package com.welrovan.smart.android.wizard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.Workspace;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;

public class WelcomeWizard {
    /**
     * Set by animateThemeView once the shine drawable is installed, and cleared by resetState only
     * after the icon is restored; resetState does nothing while it is false.
     */
    private static boolean animating;
    /**
     * Set after the first time showNotification finds the notification permission missing, so
     * later calls in the same process return true without asking again.
     */
    private static boolean _permissionAlert;

    private WelcomeWizard() {
    }

    /**
     * Posts a restart reminder under id 2341; noti picks the notification-restart texts and icon,
     * otherwise the lock-screen ones. On Android 13 and later it quietly does nothing without the
     * POST_NOTIFICATIONS grant, and any exception is printed and swallowed.
     */
    public static void showKilledNotification(final Context context, boolean noti) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermission(context, "android.permission.POST_NOTIFICATIONS")) {
                return;
            }

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, getNotificationChannelId(context, "Other", "Miscellaneous"));
            } else {
                builder = new NotificationCompat.Builder(context);
            }
            String message = context.getString(noti ? R.string.pref_notification_restart_message : R.string.pref_service_restart_message);
            builder.setContentTitle(context.getString(noti ? R.string.pref_notification_restart : R.string.pref_lockscreen_restart));
            builder.setContentText(message);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setSmallIcon(noti ? R.drawable.ic_info_setting : R.drawable.ic_lock_reset);
            builder.setColor(0xff888888);

            Intent intent = new Intent(context, Launcher.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // From Android 12 (S) a PendingIntent must state its mutability, hence FLAG_IMMUTABLE
            // there; older versions fall back to FLAG_UPDATE_CURRENT alone.
            builder.setContentIntent(PendingIntent.getActivity(context, 3, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2341, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the existing channel unless its importance is NONE, which means the user blocked it;
     * then it deletes the channel and returns null so the caller creates it again. Below O, when
     * the channel is absent, or on any exception, it returns null.
     */
    private static NotificationChannel removeOld(NotificationManager mNotifyManager, String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotifyManager.getNotificationChannel(id);
                if (notificationChannel != null && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    mNotifyManager.deleteNotificationChannel(id);
                    return null;
                }

                return notificationChannel;
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Deletes a channel only if it exists, and ignores failures; used to drop older channel ids.
     */
    private static void removeOnly(NotificationManager mNotifyManager, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }


        try {
            NotificationChannel notificationChannel = mNotifyManager.getNotificationChannel(id);
            if(notificationChannel != null) {
                mNotifyManager.deleteNotificationChannel(id);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Always returns channelId unchanged; on O and later it first makes sure a silent channel of
     * default importance exists under that id.
     */
    public static String getNotificationChannelId(Context context, String channelId, String channelName) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return channelId;
            }
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The test is reversed: it asks whether channelId is a suffix of the literal. For
            // "set_default_channel_1" only the second test holds, so "set_default_channel" is
            // removed; "Other" matches neither.
            if("theme_notification_1".endsWith(channelId)) {
                removeOnly(mNotifyManager, "theme_notification");
            } else if("set_default_channel_1".endsWith(channelId)) {
                removeOnly(mNotifyManager, "set_default_channel");
            }

            NotificationChannel notificationChannel = removeOld(mNotifyManager, channelId);
            if (notificationChannel == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                // A null sound makes the channel silent.
                channel.setSound(null, null);
                channel.setBypassDnd(false);
                mNotifyManager.createNotificationChannel(channel);
            }
        } catch (Exception ignored) {

        }
        return channelId;
    }

    /**
     * Returns false only on the call that first finds the notification permission missing on
     * Android 13 and later; every other path, including a swallowed exception, returns true. When
     * the app is not the default home, it posts the reminder under id 234.
     */
    public static boolean showNotification(final Launcher launcher) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermission(launcher, "android.permission.POST_NOTIFICATIONS")) {
                if (_permissionAlert) {
                    return true;
                }

                // A DISABLE state skips the request, yet the flag below is still set, so the
                // request is not tried again.
                if (PermissionUtils.checkPermission(launcher, "android.permission.POST_NOTIFICATIONS") != PermissionUtils.PermissionState.DISABLE) {
                    // The result comes back to the launcher's permission callback with request
                    // code 11.
                    launcher.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 11);
                }

                _permissionAlert = true;
                return false;
            }

            if (!HomeUtils.isDefaultSet(launcher)) {
                NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(launcher, getNotificationChannelId(launcher, "set_default_channel_1", "Set Default Reminder"));
                } else {
                    builder = new NotificationCompat.Builder(launcher);
                }
                builder.setContentText(launcher.getString(R.string.dialog_setdefault_message));
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(launcher.getString(R.string.dialog_setdefault_message)));
                builder.setContentTitle(launcher.getString(R.string.setting_title_home));
                builder.setSmallIcon(R.drawable.ic_launcher_home);

                Intent intent = new Intent(launcher, Launcher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("setDefault", 1);
                builder.setContentIntent(PendingIntent.getActivity(launcher, 3, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

                Notification notification = builder.build();

                ((NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE)).notify(234, notification);
            }
        } catch (Exception ignored) {

        }
        return true;
    }

    /**
     * Keeps the settings badge and notification 234 in step with the default-home state: when set,
     * it clears the badge and cancels the reminder; otherwise it sets the badge and posts it.
     * Unlike showNotification, it does not check the notification permission first.
     */
    public static void onlyHomeNotification(final Launcher launcher) {
        try {
            if (HomeUtils.isDefaultSet(launcher)) {
                launcher.getModel().updateSettingBadge(false);
                ((NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(234);
                return;
            } else {
                launcher.getModel().updateSettingBadge(true);
            }

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(launcher, getNotificationChannelId(launcher, "set_default_channel_1", "Set Default Reminder"));
            } else {
                builder = new NotificationCompat.Builder(launcher);
            }
            builder.setContentText(launcher.getString(R.string.dialog_setdefault_message));
            builder.setContentTitle(launcher.getString(R.string.setting_title_home));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(launcher.getString(R.string.dialog_setdefault_message)));
            builder.setSmallIcon(R.drawable.ic_launcher_home);

            Intent intent = new Intent(launcher, Launcher.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("setDefault", 1);
            builder.setContentIntent(PendingIntent.getActivity(launcher, 3, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();

            ((NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE)).notify(234, notification);
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns true when it showed a dialog; at most one is shown per call. The checks run in this
     * order: default home, then the lock-screen accessibility dialog, then the theme dialog. The
     * launch counter and time are written on every call.
     */
    public static boolean onLoadComplete(Launcher launcher) {
        SharedPreferences sp = launcher.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Zero on the very first launch, so the default-home dialog below never shows then.
        long launchCount = sp.getLong("launch_count", 0);
        // Read before this launch's time is stored below, so the 15-minute check uses the
        // previous launch. 15 * 60 * 1000 = 900,000 ms.
        long lastResume = sp.getLong("last_launch_time", 0);
        long lastThemeResume = sp.getLong("last_theme_load_time", 0);
        editor.putLong("last_launch_time", System.currentTimeMillis());
        editor.putLong("launch_count", launchCount + 1);

        // Runs at most once per 24 hours (86,400,000 ms) and only with a network; the stamp is
        // written even if loading fails.
        if (System.currentTimeMillis() - lastThemeResume > 24 * 60 * 60 * 1000 && Utilities.isNetworkAvailable(launcher)) {
            editor.putLong("last_theme_load_time", System.currentTimeMillis());
            loadTheme(launcher);
        }

        // Applied before the early return below, so the count and launch time persist whichever
        // branch is taken.
        editor.apply();
        // Example: on the second launch launchCount is 1; if the app is not the default home and
        // the previous launch was 20 minutes ago, then 1,200,000 > 900,000 and the dialog shows.
        if (launchCount > 0 && !HomeUtils.isDefaultSet(launcher) && System.currentTimeMillis() - lastResume > 15 * 60 * 1000) {
            DialogUtils.showDefaultDialog(launcher);
            return true;
        }

        // The first two calls that reach here only increment this counter; from the third on, the
        // reminders below are considered. Calls that returned early above do not count.
        long accesscount = sp.getLong("anim_launch_count", 0);
        if (accesscount == 0 || accesscount == 1) {
            editor.putLong("anim_launch_count", accesscount + 1).apply();
        } else {
            long lastnotification = sp.getLong("last_notification_time", 0);
            // 18 hours is 64,800,000 ms. The lock screen must be enabled while the accessibility
            // service is off.
            if (System.currentTimeMillis() - lastnotification > 18 * 60 * 60 * 1000 && LockSetting.get().isLockScreenEnable() && !AccessibilityUtils.isAccessibilityServiceEnabled(launcher)) {
                DialogUtils.showLockAccessibilityDialog(launcher, 0x10);
                editor.putLong("last_notification_time", System.currentTimeMillis()).apply();
                return true;
            }

            long lastTheme = sp.getLong("last_theme_time", 0);
            long lastThemeChange = AppSettings.get().getLastThemeChange();
            // Needs 12 hours (43,200,000 ms) since the last theme change and 24 hours since the
            // last theme dialog. The stamp is written only when a dialog was shown, so a failed
            // lookup is tried again on the next launch.
            if (System.currentTimeMillis() - lastThemeChange > 12 * 60 * 60 * 1000 && System.currentTimeMillis() - lastTheme > 24 * 60 * 60 * 1000) {
                if (hasShownThemeDialog(launcher)) {
                    editor.putLong("last_theme_time", System.currentTimeMillis()).apply();
                    return true;
                }
            }
        }

        // From the third launch on, when no dialog was shown and the app is still not the default
        // home.
        if (launchCount > 1 && !HomeUtils.isDefaultSet(launcher)) {
            HomeUtils.cleanHome(launcher);
        }

        return false;
    }

    /**
     * Applies only while the icon pack is this app's own package. Only the first package that is
     * not this app or its ".beta" build is checked. The dialog shows only if that theme's package
     * starts with "com.welrovan.smart".
     */
    private static boolean hasShownThemeDialog(Launcher launcher) {
        String current = AppSettings.get().getIconPack();
        if(current != null && current.equals(launcher.getPackageName())) {
            DyThemeEntity entity = null;
            for(String name : ProUtils.INSTANCE.getPackages()) {
                if(name.equals(launcher.getPackageName()) || name.equalsIgnoreCase(launcher.getPackageName() + ".beta")) {
                    continue;
                }

                // The loop breaks on the first other package, so entity stays null when the list
                // holds nothing else.
                entity = ProUtils.INSTANCE.getExternalCMMTheme(launcher.getApplicationContext(), name, ProUtils.INSTANCE.getTime(name));
                break;
            }

            if(entity != null && entity.getPackageName().startsWith("com.welrovan.smart")) {
                DialogUtils.showThemeDialog(launcher, entity.getName(), entity.getPackageName());
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps the theme view's top compound drawable (index 1 of left, top, right, bottom) in an
     * endless ShineDrawable. Only a BubbleTextView is changed, and only then is animating set.
     */
    static void animateThemeView(Launcher launcher) {
        if(launcher.getWorkspace() == null) {
            return;
        }
        View view = launcher.getWorkspace().getThemeView();
        if(view instanceof BubbleTextView) {
            BubbleTextView textView = (BubbleTextView) view;
            Drawable icon = textView.getCompoundDrawables()[1];
            Drawable shine = ContextCompat.getDrawable(launcher, R.drawable.shine);
            ShineDrawable drawable = new ShineDrawable(icon, shine);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            drawable.setIndeterminate(true);
            animating = true;
        }
    }

    public static void resetState(Workspace workspace, IconCache iconCache) {
        if(!animating) {
            return;
        }

        // If the view is missing or not a BubbleTextView, animating stays true, so a later call
        // tries again.
        View view = workspace.getThemeView();
        if(view == null) {
            return;
        }

        if(view instanceof BubbleTextView) {
            BubbleTextView textView = (BubbleTextView) view;
            // Re-applying the ShortcutInfo from the tag replaces the shine drawable with the plain
            // icon; a tag of any other type makes the cast throw.
            textView.applyFromShortcutInfo((ShortcutInfo) textView.getTag(),  iconCache);
            animating = false;
        }
    }

    private static void loadTheme(final Launcher launcher) {
    }

    /**
     * Keeps only a timestamp in "_theme_reminder": the first call seeds it, and later calls
     * refresh it when more than 5 days (432,000,000 ms) have passed. No notification is posted
     * here.
     */
    public static void checkNewTheme(Context context) {
        SharedPreferences sp = context.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        long lastResume = sp.getLong("lastNotifcationTime", 0);
        long current = System.currentTimeMillis();
        if(lastResume == 0) {
            editor.putLong("lastNotifcationTime", current).apply();
            return;
        }

        if(current - lastResume > 5 * 24 * 60 * 60 * 1000) {
            editor.putLong("lastNotifcationTime", current).apply();
        }
    }

}

/*
 * Builds the launcher's app list from the package manager, filters it through the app filter and
 * the user's hidden list, sorts it by title, and pushes it to the registered Callbacks together
 * with a settings-badge flag. initialize must run first: it stores the callbacks and registers the
 * model with NLService. NLService's notification events fill a set of package names that
 * hasNotification reads, and each change to that set re-sends the stored badge flag. Without
 * callbacks, startLoader and updateSettingBadge still run but notify nobody.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.welrovan.smart.android.config.MyAppFilter;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationsChangedListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher's data: the launchable apps that the filter and the hidden list let through, the
 * launcher's own settings shortcut, and the badge on that shortcut.
 */
public class LauncherModel implements NotificationsChangedListener {
    /** The Launcher, told when the apps or the badge change. */
    public interface Callbacks {
        void bindApps(List<ShortcutInfo> apps);

        void bindSettingBadge(boolean show);
    }

    /** The desktop booster's intent, handled by the Launcher itself. */
    public static final String ACTION_BOOST = "com.welrovan.smart.android.action.BOOST";

    /**
     * Static, so every model shares one worker thread; getWorkerLooper starts it lazily, and being
     * synchronized means concurrent first callers cannot start two threads.
     */
    private static HandlerThread sWorkerThread;

    private final Context mContext;
    private final AppFilter mAppFilter = new MyAppFilter();
    private Callbacks mCallbacks;
    private boolean mSettingBadge;

    LauncherModel(Context context) {
        mContext = context;
    }

    public static synchronized Looper getWorkerLooper() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("launcher-worker");
            sWorkerThread.start();
        }
        return sWorkerThread.getLooper();
    }

    public static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
        ActivityInfo activity = info.activityInfo;
        return new ComponentName(activity.packageName, activity.name);
    }

    static boolean isSettingsShortcut(ShortcutInfo info) {
        ComponentName cn = info.getTargetComponent();
        // Matches on the class-name suffix only, so any package's class ending that way counts; a
        // shortcut whose intent has no component gives false.
        return cn != null && cn.getClassName().endsWith(".settings.ui.SettingsActivity");
    }

    public void initialize(Callbacks callbacks) {
        mCallbacks = callbacks;
        NLService.setNotificationsChangedListener(this);
    }

    // ---- badges: the packages with notifications, fed by NLService while it has notification access

    private final Set<String> mNotifiedPackages = new HashSet<>();

    public boolean hasNotification(ShortcutInfo info) {
        ComponentName cn = info.getTargetComponent();
        // Badges are tracked per package, so every activity of a package with any notification
        // reports true.
        return cn != null && mNotifiedPackages.contains(cn.getPackageName());
    }

    @Override
    public void onNotificationPosted(String packageName, NotificationData data, boolean shouldBeFilteredOut) {
        // Set.add returns false for a package already present, so a repeat post sends nothing;
        // only a real change re-sends the stored badge value.
        if (mNotifiedPackages.add(packageName)) updateSettingBadge(mSettingBadge);
    }

    @Override
    public void onNotificationRemoved(String packageName, NotificationData data) {
        if (mNotifiedPackages.remove(packageName)) updateSettingBadge(mSettingBadge);
    }

    @Override
    public void onNotificationFullRefresh(List<NotificationData> activeNotifications) {
        // Clearing before refilling drops packages that no longer have an active notification;
        // duplicates in the list collapse in the set.
        mNotifiedPackages.clear();
        for (NotificationData data : activeNotifications) mNotifiedPackages.add(data.getPackageName());
        updateSettingBadge(mSettingBadge);
    }

    /** Loads the apps and hands them to the Launcher. */
    public void startLoader() {
        if (mCallbacks != null) {
            mCallbacks.bindApps(loadAllApps());
        }
    }

    public List<ShortcutInfo> loadAllApps() {
        PackageManager pm = mContext.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> hidden = AppSettings.get(mContext).getHiddenAppsList();
        List<ShortcutInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            ComponentName cn = getComponentNameFromResolveInfo(info);
            // Hidden entries must be in flattenToString form, "package/fully.qualified.Class", to
            // match.
            if (!mAppFilter.shouldShowApp(cn) || hidden.contains(cn.flattenToString())) {
                continue;
            }
            // These flags make a tap bring up the app's task the way a home-screen launch does,
            // instead of stacking it on the launcher's task.
            Intent intent = new Intent(main).setComponent(cn)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // App shortcuts carry icon resource 0; only the launcher's own shortcuts set a
            // drawable.
            apps.add(new ShortcutInfo(info.loadLabel(pm), intent, 0));
        }
        Collator collator = Collator.getInstance();
        // The default-locale Collator orders titles by language rules rather than char codes, so
        // "éclair" sorts beside "eclair" instead of after "zoo".
        Collections.sort(apps, (a, b) -> collator.compare(a.title.toString(), b.title.toString()));
        return apps;
    }

    /** The launcher's own settings, shown on the home page beside the apps. */
    public ShortcutInfo getSettingsShortcut() {
        Intent intent = new Intent().setClassName(mContext, "com.welrovan.smart.android.settings.ui.SettingsActivity");
        return new ShortcutInfo(mContext.getString(R.string.setting_title_launcher), intent, R.drawable.ic_shortcut_settings);
    }

    /** The desktop booster, which frees memory when tapped. */
    public ShortcutInfo getBoosterShortcut() {
        // Restricting the intent to this app's package means only the Launcher can resolve the
        // boost action.
        Intent intent = new Intent(ACTION_BOOST).setPackage(mContext.getPackageName());
        return new ShortcutInfo(mContext.getString(R.string.boost_title), intent, R.drawable.ic_booster);
    }

    public void updateSettingBadge(boolean show) {
        // Stored before notifying so isSettingBadge matches what was bound, and so notification
        // events can re-send the same value.
        mSettingBadge = show;
        if (mCallbacks != null) {
            mCallbacks.bindSettingBadge(show);
        }
    }

    public boolean isSettingBadge() {
        return mSettingBadge;
    }
}

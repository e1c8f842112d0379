/*
 * Listens to the system notification stream and feeds two consumers. Badge data goes from the
 * listener callbacks to a worker-looper handler, which turns each StatusBarNotification into
 * package-keyed NotificationData, then to a main-looper handler that calls the static
 * NotificationsChangedListener. Lock-screen items go straight to the weakly held
 * INotificationController as NTBean lists, after isBlack and shouldPostedNotification filter them,
 * while groupKeys records the keys already handled. Static fields expose the newest instance and
 * its connection state, so other code reaches it through getService and updateNotificationBadge,
 * and the lock screen clears or reloads notifications through INotificationService.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.akexorcist.localizationactivity.core.LocalizationServiceDelegate;
import com.welrovan.smart.android.LauncherModel;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationsChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NLService extends NotificationListenerService implements INotificationService {

    /**
     * Wraps context and resources so strings resolve in the app's chosen locale.
     */
    private final LocalizationServiceDelegate localizationDelegate = new LocalizationServiceDelegate(this);
    /**
     * Weak so a discarded lock UI is not kept alive by this static; null until
     * startListeningLockUI is first called.
     */
    protected static WeakReference<INotificationController> weakController;

    private static WeakReference<INotificationService> notificationServiceWeakReference;
    private static NotificationsChangedListener sNotificationsChangedListener;
    /**
     * Codes shared by both handlers: the worker receives the raw input and forwards the derived
     * NotificationData to the UI handler under the same code.
     */
    private static final int MSG_NOTIFICATION_POSTED = 1;
    private static final int MSG_NOTIFICATION_REMOVED = 2;
    private static final int MSG_NOTIFICATION_FULL_REFRESH = 3;
    private static final int MSG_NOTIFICATION_REFRESH_PACKAGE = 4;

    /**
     * True only between onListenerConnected and onListenerDisconnected; getService and the
     * worker's refresh cases check it before querying.
     */
    public static boolean sIsConnected;
    private static NLService sNotificationListenerInstance;

    private PackageManager packageManager;
    /**
     * Keys already passed through shouldPostedNotification; emptied by onClearAll and onUpdateAll
     * and trimmed in onNotificationRemoved.
     */
    private final Set<String> groupKeys = new HashSet<>();

    @Override
    public Context getBaseContext() {
        return localizationDelegate.getBaseContext(super.getBaseContext());
    }

    @Override
    public Context getApplicationContext() {
        return localizationDelegate.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        return localizationDelegate.getResources(super.getResources());
    }

    public NLService() {
        // Each construction replaces both statics, so they point at the newest instance.
        notificationServiceWeakReference = new WeakReference<>(this);
        sNotificationListenerInstance = this;
    }

    public static void startListeningLockUI(INotificationController c) {
        // Replaces any earlier controller; posts and removals reach it until stopListeningLockUI
        // clears the reference.
        weakController = new WeakReference<>(c);
    }

    public static void stopListeningLockUI() {
        if (weakController != null)
            weakController.clear();
    }

    public static boolean isServiceRunningConnected() {
        return sIsConnected;
    }

    public static INotificationService getService() {
        // Null before connection, after disconnection, or once the instance has been collected.
        return notificationServiceWeakReference == null ? null : (sIsConnected ? notificationServiceWeakReference.get() : null);
    }

    /**
     * Runs on the main looper; every case drops the message when no listener is set.
     */
    private final Handler.Callback mUiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFICATION_POSTED: {
                    if (sNotificationsChangedListener != null) {
                        NotificationData data = (NotificationData) msg.obj;
                        sNotificationsChangedListener
                                .onNotificationPosted(data.getPackageName(), data, false);
                    }
                    break;
                }
                case MSG_NOTIFICATION_REMOVED: {
                    if (sNotificationsChangedListener != null) {
                        NotificationData data = (NotificationData) msg.obj;
                        sNotificationsChangedListener
                                .onNotificationRemoved(data.getPackageName(), data);
                    }
                    break;
                }
                case MSG_NOTIFICATION_FULL_REFRESH: {
                    if (sNotificationsChangedListener != null) {
                        List<NotificationData> obj = (List<NotificationData>) msg.obj;
                        // The listener gets its own copy rather than the list built on the worker
                        // thread.
                        sNotificationsChangedListener
                                .onNotificationFullRefresh(new ArrayList<>(obj));
                    }
                    break;
                }
                case MSG_NOTIFICATION_REFRESH_PACKAGE: {
                    if (sNotificationsChangedListener != null) {
                        NotificationData obj = (NotificationData) msg.obj;
                        // The isEmpty() result picks the callback: empty data is reported as a
                        // removal, otherwise as a post with the refresh flag true.
                        if (obj.isEmpty()) {
                            sNotificationsChangedListener
                                    .onNotificationRemoved(obj.getPackageName(), obj);
                        } else {
                            sNotificationsChangedListener
                                    .onNotificationPosted(obj.getPackageName(), obj, true);
                        }
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * A new listener triggers a full refresh at once, so it gets the current state without waiting
     * for the next post.
     */
    public static void setNotificationsChangedListener(NotificationsChangedListener listener) {
        sNotificationsChangedListener = listener;
        if (sNotificationListenerInstance != null) {
            sNotificationListenerInstance.onNotificationFullRefresh();
        }
    }

    /**
     * Before API 20 there is no key, so package name and id are joined: package com.example with
     * id 7 gives com.example7.
     */
    public static String getUniqueKey(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return sbn.getKey();
        }
        return sbn.getPackageName() + sbn.getId();
    }

    public static void removeNotificationsChangedListener() {
        sNotificationsChangedListener = null;
    }

    /**
     * Any exception yields an empty array, which then flows on as an empty refresh.
     */
    StatusBarNotification[] getActiveNotificationsSafely() {
        try {
            return getActiveNotifications();
        } catch (Exception e) {
            return new StatusBarNotification[0];
        }
    }

    /**
     * Groups active notifications by package, one NotificationData each: two from package a and
     * one from b give two entries, a with two keys and b with one.
     */
    private List<NotificationData> filterNotifications(final StatusBarNotification[] activeNotifications) {
        if (activeNotifications == null) {
            return new ArrayList<>();
        }

        Map<String, NotificationData> dataMap = new HashMap<>();

        for (StatusBarNotification sbn : activeNotifications) {
            String packageName = sbn.getPackageName();
            String uniqueKey = getUniqueKey(sbn);
            if (dataMap.containsKey(packageName)) {
                NotificationData data = dataMap.get(packageName);
                if (data != null) {
                    data.addKey(uniqueKey);
                } else {
                    data = new NotificationData(packageName, uniqueKey);
                }
                // The stored instance is changed in place, so this put writes back the same
                // object.
                dataMap.put(packageName, data);
            } else {
                dataMap.put(packageName, new NotificationData(packageName, uniqueKey));
            }
        }
        return new ArrayList<>(dataMap.values());
    }

    /**
     * Always returns data for the requested package holding only its active keys; with no match,
     * only the package name is set.
     */
    private NotificationData filterNotificationsByPackage(String packageName,
                                                          final StatusBarNotification[] activeNotifications) {
        NotificationData data = new NotificationData(packageName);
        if (activeNotifications == null) {
            return data;
        }

        for (StatusBarNotification sbn : activeNotifications) {
            if (sbn.getPackageName().equals(packageName)) {
                data.addKey(getUniqueKey(sbn));
            }
        }
        return data;
    }

    /**
     * These helpers only post work to the worker looper; conversion and lookups happen in
     * mWorkerCallback.
     */
    private void onNotificationFullRefresh() {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_FULL_REFRESH).sendToTarget();
    }

    private void onNotificationRefreshPackage(String packageName) {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REFRESH_PACKAGE, packageName).sendToTarget();
    }

    public void handleNotificationPosted(StatusBarNotification sbn) {
        // Null notifications or package names stop here, since the worker reads the package name
        // without checking.
        if (sbn != null && sbn.getPackageName() != null) {
            mWorkerHandler.obtainMessage(MSG_NOTIFICATION_POSTED, sbn).sendToTarget();
        }
    }

    public void handleNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null && sbn.getPackageName() != null) {
            mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REMOVED, sbn).sendToTarget();
        }
    }

    /**
     * Static entry for a one-package badge refresh; ignored while disconnected or before any
     * instance exists.
     */
    public static void updateNotificationBadge(String packageName) {
        if (sIsConnected && sNotificationListenerInstance != null) {
            sNotificationListenerInstance.onNotificationRefreshPackage(packageName);
        }
    }

    /**
     * Runs on the worker looper and converts each request into NotificationData for mUiHandler,
     * reusing the incoming message code.
     */
    private final Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_NOTIFICATION_REMOVED:
                    case MSG_NOTIFICATION_POSTED: {
                        StatusBarNotification sbn = (StatusBarNotification) msg.obj;
                        NotificationData data = new NotificationData(sbn.getPackageName(),
                                getUniqueKey(sbn));
                        mUiHandler.obtainMessage(msg.what, data).sendToTarget();
                        break;
                    }
                    case MSG_NOTIFICATION_FULL_REFRESH: {
                        List<NotificationData> activeNotifications;
                        // While disconnected an empty list is still sent, so the listener sees no
                        // active notifications.
                        if (sIsConnected) {
                            activeNotifications = filterNotifications(getActiveNotificationsSafely());
                        } else {
                            activeNotifications = new ArrayList<>();
                        }
                        mUiHandler
                                .obtainMessage(msg.what, activeNotifications)
                                .sendToTarget();
                        break;
                    }
                    case MSG_NOTIFICATION_REFRESH_PACKAGE: {
                        String packageName = (String) msg.obj;
                        NotificationData activeNotifications = null;
                        // Unlike a full refresh, nothing is sent for a single package while
                        // disconnected.
                        if (sIsConnected) {
                            activeNotifications = filterNotificationsByPackage(packageName,
                                    getActiveNotificationsSafely());
                        }

                        if (activeNotifications != null) {
                            mUiHandler
                                    .obtainMessage(msg.what, activeNotifications)
                                    .sendToTarget();
                        }
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException ends this message; returning false lets Handler fall back to
                // its own handleMessage.
                Log.e(getClass().getSimpleName(), "F*** Huawei ffs", e);
                return false;
            }

            return true;
        }
    };

    /**
     * Declared after both callbacks, so those fields are already set when these initialisers run
     * in textual order.
     */
    private final Handler mWorkerHandler = new Handler(LauncherModel.getWorkerLooper(),
            mWorkerCallback);
    private final Handler mUiHandler = new Handler(Looper.getMainLooper(), mUiCallback);

    @Override
    public void onClearAll() {
        try {
            // Emptied before cancelling, so it is cleared even when cancelling throws.
            groupKeys.clear();
            cancelAllNotifications();
        } catch (SecurityException ignore) {}
    }

    @Override
    public void onClear(int id, String key, String pkg) {
        try {
            // API 21 and later cancel by key; older releases cancel by package, tag and id, with
            // the key argument passed as the tag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(key);
            } else {
                cancelNotification(pkg, key, id);
            }
        } catch (SecurityException ignore) {}
    }

    @Override
    public void onUpdateAll() {
        try {
            Log.e("TAG", "onUpdateAll called");
            // Cleared so that every active notification is recorded afresh by
            // shouldPostedNotification below.
            groupKeys.clear();
            StatusBarNotification[] barNotifications = getActiveNotifications();
            if (barNotifications == null) {
                return;
            }
            List<NTBean> ntBeans = new ArrayList<>();
            for (StatusBarNotification sbn : barNotifications) {
                if (NLService.isBlack(sbn))
                    continue;
                NTBean bean = shouldPostedNotification(sbn);
                if (bean != null)
                    ntBeans.add(bean);
            }
            if (weakController == null) {
                return;
            }
            INotificationController notificationController = weakController.get();
            if (notificationController != null) {
                notificationController.onItemsAdded(ntBeans, true);
                notificationController.update();
            }
        } catch (Exception ignore) {
            // On any failure the controller is still told to update, so it redraws with the items
            // it already holds.
            if (weakController == null) {
                return;
            }
            INotificationController notificationController = weakController.get();
            if (notificationController != null)
                notificationController.update();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached for the appName lookups made from listener callbacks.
        packageManager = getPackageManager();
    }

    // Hides system notifications whose title mentions this launcher.
    static boolean isBlack(StatusBarNotification sbn) {
        // A null notification counts as hidden, so callers skip it.
        if (sbn == null)
            return true;

        // Any failure while reading the title, such as missing extras, leaves the notification
        // shown.
        try {
            if (sbn.getPackageName().equals("android") || sbn.getPackageName().equals("com.android.systemui")) {
                String title = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
                if (title != null && title.contains("CMM Launcher")) {
                    return true;
                }
            }
        } catch (Exception ignore) {}
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The controller first gets every notification as posted; only non-hidden ones go on,
        // reaching the controller as a one-item list if shouldPostedNotification accepts them,
        // then update().
        super.onNotificationPosted(sbn);
        // The badge feed gets the notification whether or not a lock controller is registered.
        INotificationController notificationController = weakController == null ? null : weakController.get();
        if (notificationController != null)
            notificationController.onNewNotificationPosted(sbn);
        if (!NLService.isBlack(sbn)) {
            handleNotificationPosted(sbn);
            NTBean bean = shouldPostedNotification(sbn);
            if (bean != null) {
                List<NTBean> ntBeans = new ArrayList<>();
                ntBeans.add(bean);
                Log.e("TAG", "onNotificationPosted");
                if (notificationController != null) {
                    notificationController.onItemsAdded(ntBeans, false);
                }
            }
            if (notificationController != null)
                notificationController.update();
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // From here getService returns null and refreshes send an empty list or nothing.
        sIsConnected = false;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Set before the full refresh so the worker reads active notifications instead of sending
        // an empty list.
        sIsConnected = true;
        try {
            onNotificationFullRefresh();
        } catch (Exception ignore) {}
    }

    /**
     * Returns null for minimum-priority, media-transport and group-summary notifications, or on
     * any exception; otherwise records the key and builds the bean via NTBeanKt with the app
     * label. Example: a FLAG_GROUP_SUMMARY notification on API 20+ returns null before its key is
     * stored.
     */
    private NTBean shouldPostedNotification(StatusBarNotification sbn) {
        try {
            Notification notification = sbn.getNotification();
            if (notification.priority == Notification.PRIORITY_MIN) {
                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (notification.category != null && notification.category
                        .equals(Notification.CATEGORY_TRANSPORT)) {
                    return null;
                }
            }

            String sbnKey;
            // Before API 21 the tag stands in for the key, the same choice onNotificationRemoved
            // makes, so both sides use matching entries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sbnKey = sbn.getKey();
            } else {
                sbnKey = sbn.getTag();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    return null;
                }
            }

            boolean groupSummary = groupKeys.contains(sbnKey);
            groupKeys.add(sbnKey);

            return NTBeanKt.shouldPostedNotification(sbn, getApplicationContext(), appName(sbn.getPackageName()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty label when the package lookup fails, for instance for a package that is no
     * longer installed.
     */
    private String appName(String pname) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pname, 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (Exception ignore) {
            return "";
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        if (sbn == null) {
            return;
        }
        try {
            // The badge feed gets the removal before the group bookkeeping, so a later failure
            // there does not stop it.
            handleNotificationRemoved(sbn);

            String sbnKey;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sbnKey = sbn.getKey();
            } else {
                sbnKey = sbn.getTag();
            }
            String groupKey = sbnKey;
            // On API 30 and later an app-grouped notification is removed from groupKeys by its
            // group key instead of its own key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (sbn.isAppGroup()) {
                    groupKey = sbn.getGroupKey();
                }
            }
            groupKeys.remove(groupKey);
            if (weakController == null) {
                return;
            }
            INotificationController notificationController = weakController.get();
            // The controller receives the notification's own key, never the group key.
            if (notificationController != null)
                notificationController.onRemoved(sbn.getId(), sbnKey, sbn.getPackageName());
        } catch (Exception ignore) {}
    }

}

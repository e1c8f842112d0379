package com.welrovan.smart.android.utils;

import java.util.List;

/** Told when packages' active notifications change, to update the icon badges. */
public interface NotificationsChangedListener {
    void onNotificationPosted(String packageName, NotificationData data, boolean shouldBeFilteredOut);

    void onNotificationRemoved(String packageName, NotificationData data);

    /**
     * Carries every active notification at once instead of a single change.
     */
    void onNotificationFullRefresh(List<NotificationData> activeNotifications);
}

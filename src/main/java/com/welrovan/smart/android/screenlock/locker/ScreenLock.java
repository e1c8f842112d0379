/*
 * Contract for a lock screen as used by the notification list: start, stop, show and hide it,
 * react to the screen turning on or off, reach its notification service, and hand it the tapped
 * notification bean or a pending intent.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.NTBean;
import com.welrovan.smart.android.search.utils.FlashlightController;

public interface ScreenLock {
    void onStop(boolean lockscreen);

    void onStart(LockInterface lockInterface);

    void show(LockInterface lockInterface);

    void hide();

    boolean isAdded();

    boolean isNull();

    void setNotificationBean(NTBean bean);

    FlashlightController getFlashlightController();

    void setPendingIntent(PendingIntent pendingIntent);

    void reset(LockInterface lockInterface);

    void onScreenOn();

    void onScreenOff();

    INotificationService getService();
}

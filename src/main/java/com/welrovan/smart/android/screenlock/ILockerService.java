/*
 * Callbacks that let a lock screen reach its hosting service: unlock notice, the service, its
 * notification controller and music overlay.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Service;

import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.ui.MusicOverlay;

public interface ILockerService {

    void onUnlock();

    Service getContainerService();

    INotificationController notificationController();

    MusicOverlay getMusicOverlay();
}

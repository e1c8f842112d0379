/*
 * Lets a caller clear one or all notifications, or reload them.
 */
package com.welrovan.smart.android.screenlock;

public interface INotificationService {

    void onClearAll();

    void onClear(int id, String key, String packageName);

    void onUpdateAll();

}

/*
 * Defines the three kinds of row in the lock-screen notification list. Each kind is a data class,
 * so equality covers every constructor field, and the diff callback relies on this.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.ui.MusicOverlay

sealed class LockNotificationListItem
{
    data class Notification(val key: LockPackageUserKey,
                            val notification: NTBean,
                            val isLast: Boolean) : LockNotificationListItem()

    data class Header(val key: LockPackageUserKey,
                      val appName: String,
                      val time: Long) : LockNotificationListItem()

    data class MusicPlayer(val musicOverlay: MusicOverlay): LockNotificationListItem()
}

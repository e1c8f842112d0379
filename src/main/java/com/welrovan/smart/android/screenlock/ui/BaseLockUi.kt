/*
 * Contract for a lock overlay: exposes its root view, stores a click target, and detaches itself
 * from a WindowManager.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent
import android.view.ViewGroup
import android.view.WindowManager
import com.welrovan.smart.android.screenlock.NTBean

interface BaseLockUi {
    fun setPendingIntent(intent: PendingIntent?)

    fun setNotificationClick(bean: NTBean)

    fun getView(): ViewGroup

    fun onRemove(manager: WindowManager)

}

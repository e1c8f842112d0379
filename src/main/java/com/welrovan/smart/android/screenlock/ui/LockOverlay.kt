/*
 * Puts the lock UI on screen as a full-screen overlay window and takes it off again.
 * addViewToScreen builds a LockUI, picks window parameters by API level, adds the view and keeps
 * the parameters in layoutParam. removeViewFromScreen passes the window manager to the UI, which
 * removes itself. From API 22 on, both builders use the accessibility overlay window type.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.Service
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import com.welrovan.smart.android.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.settings.LockSetting
import kotlin.math.max

object LockOverlay {

    /**
     * Set only after addView returns without throwing; a failed add leaves the earlier value in
     * place.
     */
    var layoutParam: LayoutParams? = null
        private  set

    /**
     * Adds the locker view to the screen.
     */
    fun addViewToScreen(
        context: Service,
        serviceLayout: ServiceLayout,
        windowManager: WindowManager?
    ): BaseLockUi? {
        // A null window manager, or any exception while building or adding, returns null and shows
        // nothing.
        windowManager ?: return null
        try {
            val ui = LockUI(context, serviceLayout)
            val view = ui.getView()

            val locker = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                buildLayoutParams(windowManager)
            } else {
                buildLayoutParams2(context)
            }

            windowManager.addView(view, locker).also { this.layoutParam = locker }
            println("Add Lock View")
            return ui
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Removes the locker view from the screen.
     */
    fun removeViewFromScreen(windowManager: WindowManager?, baseLockUi: BaseLockUi) {
        println("Hide Called")
        windowManager?.let {
            baseLockUi.onRemove(it)
        }
    }

    /**
     * The window height is the longer side of the real display size, so a 1080x2400 screen gives
     * 2400 in either orientation. If the default display is null, the width and height stay at the
     * constructor's values. The translucent status flag is added only below API 30.
     */
    private fun buildLayoutParams(mWindowManager: WindowManager?): LayoutParams {
        val locker: LayoutParams = LayoutParams(
            -1,
            -1,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) LayoutParams.TYPE_ACCESSIBILITY_OVERLAY else LayoutParams.TYPE_SYSTEM_ERROR,
            256,
            -3
        )
        locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        locker.x = 0
        locker.y = 0
        if (mWindowManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            locker.width = -1
            locker.height = -1
        } else {
            locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            val point = Point()
            val defaultDisplay = mWindowManager.getDefaultDisplay()
            if (defaultDisplay != null) {
                defaultDisplay.getRealSize(point)
                locker.width = -1
                locker.height = max(point.y, point.x)
            }
            locker.flags = locker.flags or 0x10000000
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }
        locker.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        locker.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        return locker
    }

    /**
     * Used below API 27 and anchored top-start rather than centred. TYPE_PHONE replaces the system
     * alert type only below API 22, and only when the secure-lock setting is off.
     */
    private fun buildLayoutParams2(context: Service): LayoutParams {
        val locker: LayoutParams = LayoutParams(
            -1, -1,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) LayoutParams.TYPE_ACCESSIBILITY_OVERLAY else LayoutParams.TYPE_SYSTEM_ALERT,
            LayoutParams.FLAG_HARDWARE_ACCELERATED or
                    LayoutParams.FLAG_DISMISS_KEYGUARD or
                    LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            -3
        )
        locker.dimAmount = 1.0f
        locker.x = 0
        locker.y = 0
        if (!LockSetting.getLock().isSecLockEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            locker.type = LayoutParams.TYPE_PHONE
        }
        locker.flags = locker.flags or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        locker.gravity = Gravity.TOP or Gravity.START
        locker.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        return locker
    }
}

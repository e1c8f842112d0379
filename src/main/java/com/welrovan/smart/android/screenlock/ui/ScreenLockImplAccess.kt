/*
 * Shows and hides a lock-screen overlay from an accessibility service by attaching a BaseLockUi to
 * the WindowManager through LockOverlay. onStart builds the ServiceLayout once with
 * LockScreenViewController, wires the notification controller to it, and then adds it to the
 * screen. onStop removes the overlay, and on destroy it also unregisters both controllers and
 * drops the cached layout. lockView is the shared state: brightness, mode, intent and notification
 * updates act only while it is set.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent
import android.app.Service
import android.view.View
import android.view.WindowManager
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.LockScreenViewController
import com.welrovan.smart.android.screenlock.locker.ScreenLock
import com.welrovan.smart.android.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.search.utils.FlashlightController
import kotlin.jvm.JvmStatic

class ScreenLockImplAccess(private val lockService: ILockerService): ScreenLock {

    /**
     * The container service must be a CallAccessibilityService, or construction throws
     * ClassCastException.
     */
    private val accessibilityService = lockService.getContainerService() as CallAccessibilityService
    /**
     * A safe cast, so a null manager makes isNull return true and updateBrightness do nothing.
     */
    private val windowManager= lockService.getContainerService().getSystemService(Service.WINDOW_SERVICE) as? WindowManager


    /**
     * Created on first use, which means the first onStop builds it just to switch the flashlight
     * off.
     */
    private val flashCntrl by lazy { FlashlightController(accessibilityService) }

    private val lockUIController= LockScreenViewController()

    private var lockView: BaseLockUi? =null
    private  var serviceLayout : ServiceLayout? =null

    /**
     * Only the view is detached here; lockView stays assigned, so isNull remains false. Clearing
     * serviceLayout forces the next onStart to build a fresh layout.
     */
    override fun reset(lp: LockInterface) {
        lockView?.let { LockOverlay.removeViewFromScreen(windowManager, it) }
        serviceLayout=null
    }

    override fun isAdded(): Boolean {
        val lv = lockView
        // Counts as added only while the view is attached to a parent, not merely while lockView
        // is non-null.
        return lv != null && lv.getView()?.parent != null
    }


    override fun getService(): INotificationService? {
        return NLService.getService()
    }

    fun updateBrightness(v: Float) {
        windowManager ?: return
        // Brightness is written into the shared LockOverlay layout params and pushed only if a
        // view exists; any exception from updateViewLayout is swallowed.
        val params = LockOverlay.layoutParam ?: return
        try {
            params.screenBrightness = v
            lockView?.getView()?.let { windowManager.updateViewLayout(it,params) }
        }catch (e: Exception) { }
    }

    override fun onStart(lockInterface: LockInterface) {
        // Prevents adding the same overlay twice.
        if (isAdded()) { logMessage("onStart LockView is Not Null") ; return }
        // The layout is cached across stop and start, and is rebuilt only after reset or
        // onStop(true).
        if (serviceLayout==null) serviceLayout = lockUIController.initView(accessibilityService, this,lockInterface, lockService.notificationController()) as ServiceLayout?

        val serviceLayout=serviceLayout
        if (serviceLayout != null) {
            // The notification controller is bound to the layout before the layout goes on screen.
            lockService.notificationController().init(accessibilityService,serviceLayout as View,this,lockUIController)
            lockView = LockOverlay.addViewToScreen(accessibilityService, serviceLayout, windowManager)
            logMessage("onStart")
        }else { logMessage("Error adding layer") }
    }

    override fun onStop(destroy: Boolean) {
        logMessage("onStop Called $destroy lockView=${lockView!=null}")
        flashCntrl.toggleFlashlight(false)

        lockView?.let { LockOverlay.removeViewFromScreen(windowManager, it) }
        lockView=null

        // Teardown runs in this order: the controllers are unregistered, the cached layout is
        // dropped, the music overlay is released on Lollipop and above, and the service is told
        // the screen is unlocked.
        if (destroy) {
            lockService.notificationController().unregister()
            lockUIController.unregister()
            serviceLayout=null
            if (Utilities.ATLEAST_L) lockService.getMusicOverlay()?.release()
            lockService.onUnlock()
        }
    }

    override fun onScreenOn() {
        logMessage("onScreenOn")
        lockUIController.onScreenOn()
    }

    override fun onScreenOff() {
        logMessage("onScreenOff")
        lockUIController.onScreenOff()
    }


    override fun hide() {
        // Unlike onStop, this leaves the flashlight and the controllers alone; lockView is cleared
        // even when there is no window manager.
        lockView?.let { windowManager?.let { wm -> it.onRemove(wm) } }
        lockView=null
    }

    override fun show(lockInterface: LockInterface) {
        if (!isAdded()) onStart(lockInterface)
    }

    override fun setPendingIntent(pi: PendingIntent?) {
        lockView?.setPendingIntent(pi)
    }

    override fun setNotificationBean(bean: NTBean?) {
        // A null bean is ignored, so an earlier click target stays in place.
        if (bean==null) return
        lockView?.setNotificationClick(bean)
    }

    override fun isNull(): Boolean {
        return windowManager ==null || lockView== null
    }

    override fun getFlashlightController(): FlashlightController {
        return flashCntrl
    }

    fun updateMode(lockMode: LockMode) {
        if (lockView != null) {
            // AMOLED and COLOR restyle both controllers. Any other mode removes the overlay, but
            // lockView stays set.
            when (lockMode) {
                LockMode.AMOLED -> {
                    lockUIController.onAmoledUI()
                    lockService.notificationController().onAmoledUI()
                }
                LockMode.COLOR -> {
                    lockUIController.onColorUI()
                    lockService.notificationController().onColorUI()
                }
                else -> {
                    logMessage("Removing as lockMode updated to: $lockMode")
                    lockView?.let { LockOverlay.removeViewFromScreen(windowManager, it) }
                }
            }
        }else {
            logMessage("No lock view to update, mode: $lockMode")
        }
    }

    companion object {
        private const val TAG = "ScreenLockImplAccess"

        @JvmStatic
        private fun logMessage(message: String) {
        }
    }
}

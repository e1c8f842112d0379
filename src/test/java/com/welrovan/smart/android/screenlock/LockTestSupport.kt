package com.welrovan.smart.android.screenlock

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.applock.LockAccessibilityService
import com.welrovan.smart.android.lock.pattern.LockPatternView
import com.welrovan.smart.android.screenlock.locker.ActionConsts
import com.welrovan.smart.android.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.settings.LockSetting
import com.welrovan.smart.android.core.api.AppExecutors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the lock as the system does: the accessibility service bound, the lock enabled in settings, the screen turned off. */
object LockTestSupport {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * initLock is called on every access, so each read goes through it with the current
     * application.
     */
    val setting: LockSetting get() = LockSetting.initLock(app)
    /**
     * Index d is button d on the pad; the pad may be shuffled, so enterCode finds buttons by their
     * image, not by this index.
     */
    val KEYS = intArrayOf(R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3,
        R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7, R.id.passcode_btn8, R.id.passcode_btn9)
    /**
     * DIGITS[d] is the image that shows digit d.
     */
    val DIGITS = intArrayOf(R.drawable.lock_passcode_0, R.drawable.lock_passcode_1, R.drawable.lock_passcode_2,
        R.drawable.lock_passcode_3, R.drawable.lock_passcode_4, R.drawable.lock_passcode_5, R.drawable.lock_passcode_6,
        R.drawable.lock_passcode_7, R.drawable.lock_passcode_8, R.drawable.lock_passcode_9)

    /** Runs main-looper tasks until [done] holds; the lock pack loads on the IO thread. */
    fun waitFor(done: () -> Boolean): Boolean {
        // At most 500 rounds with a 20 ms sleep, about 10 s; the sleep lets the IO thread
        // progress, since idling the main looper does not run it.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(20)
        }
        // One last check after the rounds, so a condition that became true during the final sleep
        // still counts.
        return done()
    }

    fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * Null while no lock window has been added to the window manager.
     */
    fun lockWindow(): ServiceLayout? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<ServiceLayout>().firstOrNull()

    /** Binds the accessibility service and sends the settings' enable broadcast. */
    fun connect(phoneState: Boolean = true): ServiceController<LockAccessibilityService> {
        // The permission is set before the service is created, so its start sees the chosen state.
        if (phoneState) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        else shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        setting.setLockScreenEnable(true)
        val controller = Robolectric.buildService(LockAccessibilityService::class.java).create()
        // onServiceConnected is not public, so it is called by reflection, standing in for the
        // system binding the service.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
            .invoke(controller.get())
        app.sendBroadcast(Intent(ActionConsts.ACTION_LOCK_ENABLED).setPackage(app.packageName))
        // The service loads its lock pack on the IO thread at start; the screen goes off after that.
        val loaded = CountDownLatch(1)
        // The await result is ignored; after 10 s the code carries on even if the task has not
        // run.
        AppExecutors.executeOnIoThread { loaded.countDown() }
        loaded.await(10, TimeUnit.SECONDS)
        idle()
        return controller
    }

    /** Locks the keyguard and turns the screen off; returns the lock window once shown. */
    fun screenOff(): ServiceLayout? {
        // The keyguard is locked before the screen-off broadcast goes out.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { lockWindow() != null }
        // Lays the window out so its views have sizes; drawPattern computes touch points from the
        // view's width and height.
        return lockWindow()?.also { layout(it) }
    }

    fun layout(view: View, width: Int = 480, height: Int = 800) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        idle()
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    /** Presses the keys whose images show the digits, as a user does on a shuffled pad too. */
    fun enterCode(root: View, code: String) {
        for (c in code) {
            // c - '0' is the digit's index, e.g. '7' gives 7; any non-digit character falls
            // outside DIGITS and throws.
            val want = (app.getDrawable(DIGITS[c - '0']) as BitmapDrawable).bitmap
            // first throws NoSuchElementException when no key shows the wanted image.
            click(KEYS.map { root.findViewById<ImageView>(it) }
                .first { (it.drawable as? BitmapDrawable)?.bitmap?.sameAs(want) == true })
        }
    }

    /** Drags a finger across the pattern cells (row * 3 + column); without lift the finger stays down. */
    fun drawPattern(view: LockPatternView, cells: List<Int>, lift: Boolean = true) {
        val down = SystemClock.uptimeMillis()
        // Cell centres sit at odd sixths of the view: on a 480-wide view, column 2 gives 480 / 6 *
        // 5 = 400.
        fun x(cell: Int) = view.width / 6f * (2 * (cell % 3) + 1)
        fun y(cell: Int) = view.height / 6f * (2 * (cell / 3) + 1)
        fun send(action: Int, cell: Int) {
            // Every event shares the same down time, so the view sees a single gesture.
            val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x(cell), y(cell), 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
        }
        send(MotionEvent.ACTION_DOWN, cells.first())
        cells.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        // Without ACTION_UP the drawing stays open for a later call to continue.
        if (lift) send(MotionEvent.ACTION_UP, cells.last())
        idle()
    }

    /** A one-finger drag from (x, y) to (x + dx, y + dy) taking 200 ms. */
    fun swipe(view: View, x: Float, y: Float, dx: Float, dy: Float) {
        val down = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            val f = if (i == 0) 0f else i / 3f
            // Event i lies i/3 of the way along, at 70 * i ms after the down: 0, 70, 140 and 210
            // ms.
            val ev = MotionEvent.obtain(down, down + 70L * i, action, x + dx * f, y + dy * f, 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
        }
        idle()
    }
}

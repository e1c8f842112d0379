/*
 * Robolectric tests, with native graphics so that bitmaps and saved screenshots hold real pixels,
 * for the lock window shown over the accessibility service. lockWith stores a passcode or a
 * pattern hash for the chosen mode, sets the mode, connects the service and turns the screen off,
 * returning the ServiceLayout that appears. securityPage then opens the input page. A test counts
 * the lock as unlocked when lockWindow() returns null. The service controller is kept in a field
 * so tearDown destroys it after each test, and screenOff() can lock again within one connection.
 */
package com.welrovan.smart.android.screenlock

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.core.blur.BlurImageTask
import com.welrovan.smart.android.lock.pattern.LockPatternUtils
import com.welrovan.smart.android.lock.pattern.LockPatternView
import com.welrovan.smart.android.screenlock.LockTestSupport.app
import com.welrovan.smart.android.screenlock.LockTestSupport.click
import com.welrovan.smart.android.screenlock.LockTestSupport.connect
import com.welrovan.smart.android.screenlock.LockTestSupport.drawPattern
import com.welrovan.smart.android.screenlock.LockTestSupport.enterCode
import com.welrovan.smart.android.screenlock.LockTestSupport.idle
import com.welrovan.smart.android.screenlock.LockTestSupport.lockWindow
import com.welrovan.smart.android.screenlock.LockTestSupport.screenOff
import com.welrovan.smart.android.screenlock.LockTestSupport.setting
import com.welrovan.smart.android.screenlock.LockTestSupport.swipe
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.screenlock.ui.LockOverlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The lock screen over the accessibility service: shown on screen off, unlocked by swipe, passcode or pattern. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockScreenTest {
    /**
     * Set by lockWith or by connect directly. hiddenPatternDrawsNoPath also destroys it between
     * its two locks.
     */
    private var service: ServiceController<*>? = null
    /**
     * Indices are row by row on a 3x3 grid: the whole top row, then 5, which is the right cell of
     * the middle row.
     */
    private val pattern = listOf(0, 1, 2, 5)

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun pager(lock: ServiceLayout) = lock.findViewById<ViewPager>(R.id.pager_lock)

    /**
     * Mode 0 stores no secret, 1 stores passcode "1234", and 2 stores the hash of pattern. The !!
     * fails the test if screen off shows no lock.
     */
    private fun lockWith(mode: Int): ServiceLayout {
        when (mode) {
            1 -> setting.setRecoveryPasscode("1234", 4)
            2 -> setting.setRecoveryPattern(LockPatternUtils.patternToSha1(pattern.map { LockPatternView.Cell.of(it / 3, it % 3) }))
        }
        setting.setLockMode(mode)
        service = connect()
        return screenOff()!!
    }

    /** Opens the security page with the lock handle. */
    private fun securityPage(lock: ServiceLayout): ServiceLayout {
        click(lock.findViewById(R.id.passcode_handler_open))
        idle(500)
        // After the handle tap and 500 ms of looper time, page 0 is expected to hold the passcode
        // or pattern input.
        assertEquals(0, pager(lock).currentItem)
        return lock
    }

    @Test
    fun lockShowsOnScreenOffWithTheClock() {
        val lock = lockWith(0)
        val clock = lock.findViewById<TextView>(R.id.digitalClockView)
        // Accepts H:MM or HH:MM only, so a seconds field or an AM/PM suffix would fail.
        assertTrue(clock.text.matches(Regex("\\d{1,2}:\\d{2}")))
        Screens.save(lock, "lock_overlay_clock")
    }

    @Test
    fun theLockNotificationsTakeTheWallpapersColour() {
        val done = CountDownLatch(1)
        // A solid 8x8 bitmap makes the expected colour exactly its fill colour. The latch waits up
        // to 20 seconds for the update callback before the lock is built.
        BlurImageTask.updateWallpaper(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3848A8.toInt()) }) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        lockWith(0)
        assertEquals(0xFF3848A8.toInt(), INotificationController.backgroundColor)
    }

    @Test
    fun noLockWithoutPhoneStatePermission() {
        // Without the phone-state permission, screen off is expected to produce no lock at all.
        service = connect(phoneState = false)
        assertNull(screenOff())
    }

    @Test
    fun swipeUnlocksWithoutASecret() {
        // With no secret, moving to page 2 removes the lock. The screen is then locked again to
        // check that an upward swipe of 300 px from 90% of the height unlocks too.
        pager(lockWith(0)).currentItem = 2
        idle(500)
        assertNull(lockWindow())
        val lock = screenOff()!!
        swipe(lock, lock.width / 2f, lock.height * 0.9f, 0f, -300f)
        assertNull(lockWindow())
    }

    @Test
    fun swipeDoesNotUnlockWithAPasscode() {
        val lock = lockWith(1)
        pager(lock).currentItem = 2
        idle(500)
        // With a passcode the window stays, and the pager is expected to settle back on page 1.
        assertNotNull(lockWindow())
        assertEquals(1, pager(lock).currentItem)
        swipe(lock, lock.width / 2f, lock.height * 0.9f, 0f, -300f)
        assertNotNull(lockWindow())
    }

    @Test
    fun passcodeUnlocksAndAWrongOneIsRefused() {
        val lock = lockWith(1)
        // A finger halfway from the clock page to the passcode page: the clock fades as the pad comes in.
        val down = SystemClock.uptimeMillis()
        // Every event shares one down time, so the pager sees one drag from x=40 to x=280 at
        // y=400. ACTION_CANCEL then ends it unfinished before securityPage opens the pad.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_MOVE to 280f))
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 400f, 0).also { lock.dispatchTouchEvent(it); it.recycle() }
        Screens.save(lock, "lock_overlay_clock_passcode")
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 280f, 400f, 0).also { lock.dispatchTouchEvent(it); it.recycle() }
        securityPage(lock)
        Screens.save(lock, "lock_overlay_passcode")
        enterCode(lock, "9999")
        idle(1000)
        // After the refusal and one second, the lock is still shown and the title is back to
        // passcode_title_verify.
        assertNotNull(lockWindow())
        assertEquals(app.getString(R.string.passcode_title_verify), lock.findViewById<TextView>(R.id.passcode_lock_title).text)
        enterCode(lock, "1234")
        assertNull(lockWindow())
    }

    /**
     * Both lockout tests instrument the locker package. The 30-second lockout is then expected to
     * end after idle(30_000) of looper time.
     */
    @Test
    @Config(instrumentedPackages = ["com.welrovan.smart.android.screenlock.locker"])
    fun fiveWrongPasscodesLockTheKeypadFor30Seconds() {
        val lock = securityPage(lockWith(1))
        repeat(5) {
            enterCode(lock, "0000")
            idle(1000)
        }
        val title = lock.findViewById<TextView>(R.id.passcode_lock_title)
        // After five wrong codes, the sixth entry is refused even though it is correct, until the
        // wait has passed.
        assertTrue(title.text.toString(), title.text.startsWith("Too many attempts"))
        enterCode(lock, "1234")
        assertNotNull(lockWindow())
        idle(30_000)
        enterCode(lock, "1234")
        assertNull(lockWindow())
    }

    @Test
    fun shuffledKeypadStillTakesTheCodeByItsImages() {
        setting.setRandomKeyboardEnabled(true)
        val lock = securityPage(lockWith(1))
        // Compares each key's bitmap with the digit drawable at the same index; one mismatch is
        // enough to show the pad was shuffled.
        val moved = LockTestSupport.KEYS.indices.any { d ->
            val shown = (lock.findViewById<ImageView>(LockTestSupport.KEYS[d]).drawable as BitmapDrawable).bitmap
            !shown.sameAs((app.getDrawable(LockTestSupport.DIGITS[d]) as BitmapDrawable).bitmap)
        }
        assertTrue("keys moved", moved)
        // The unlock still succeeds after shuffling, so the code is matched by digit image and not
        // by key position.
        enterCode(lock, "1234")
        assertNull(lockWindow())
    }

    @Test
    fun patternUnlocksAndAWrongOneIsRefused() {
        val lock = securityPage(lockWith(2))
        val view = lock.findViewById<LockPatternView>(R.id.pattern_view)
        // The wrong pattern runs down the left column to the bottom middle cell. The 2500 ms wait
        // lets it clear before the next attempt.
        drawPattern(view, listOf(0, 3, 6, 7))
        assertNotNull(lockWindow())
        idle(2500)
        drawPattern(view, pattern)
        assertNull(lockWindow())
    }

    @Test
    @Config(instrumentedPackages = ["com.welrovan.smart.android.screenlock.locker"])
    fun fiveWrongPatternsLockTheInputFor30Seconds() {
        val lock = securityPage(lockWith(2))
        val view = lock.findViewById<LockPatternView>(R.id.pattern_view)
        repeat(5) {
            drawPattern(view, listOf(0, 3, 6, 7))
            idle(2500)
        }
        drawPattern(view, pattern)
        assertNotNull(lockWindow())
        assertTrue(lock.findViewById<TextView>(R.id.pattern_lock_title).text.startsWith("Too many attempts"))
        idle(30_000)
        drawPattern(view, pattern)
        assertNull(lockWindow())
    }

    @Test
    fun hiddenPatternDrawsNoPath() {
        // Builds a fresh lock on each call, and draws cells 0 to 1 without lifting so that the
        // path is still on screen when rendered. It destroys the service so the next call connects
        // anew. In the top row, dot centres sit at width/6 and width/2 with height/6, so width/3
        // is the midpoint. For example, on a 300x300 view the pixel read is (100, 50).
        fun pathPixel(hidden: Boolean): Int {
            setting.setPatternHidden(hidden)
            val lock = securityPage(lockWith(2))
            val view = lock.findViewById<LockPatternView>(R.id.pattern_view)
            drawPattern(view, listOf(0, 1), lift = false)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            service?.destroy()
            // Halfway between the first two dots, where only the path can be.
            return bitmap.getPixel(view.width / 3, view.height / 6)
        }
        // A fully transparent pixel (0) means nothing was drawn there.
        assertNotEquals(0, pathPixel(false))
        assertEquals(0, pathPixel(true))
    }

    @Test
    fun shortcutsOpenOnceThePasscodeRemovesTheLock() {
        val pm = shadowOf(app.packageManager)
        // Gives ACTION_IMAGE_CAPTURE a resolvable camera activity so the camera shortcut has a
        // target.
        pm.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Capture" }
        })
        // The calculator named by the app's appfilter.
        val calculator = ComponentName("com.android.calculator2", "com.android.calculator2.Calculator")
        // The calculator's sourceDir points at a real file under filesDir, and its activity is
        // exported and launchable.
        val apk = File(app.filesDir, "calc.apk").apply { writeText("apk") }
        pm.installPackage(PackageInfo().apply {
            packageName = calculator.packageName
            applicationInfo = ApplicationInfo().apply { packageName = calculator.packageName; sourceDir = apk.path }
        })
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = calculator.packageName; name = calculator.className; exported = true
            applicationInfo = app.packageManager.getApplicationInfo(calculator.packageName, 0)
        })
        pm.addIntentFilterForActivity(calculator, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        var lock = lockWith(1)
        click(lock.findViewById(R.id.image_camera))
        idle(500)
        // Tapping the camera on a passcode lock opens the input page and starts nothing until the
        // code is entered.
        assertEquals(0, pager(lock).currentItem)
        assertNull(shadowOf(app).nextStartedActivity)
        enterCode(lock, "1234")
        assertNull(lockWindow())
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).nextStartedActivity.action)

        // Locks again within the same service to test the calculator button in the control panel
        // the same way.
        lock = screenOff()!!
        click(lock.findViewById(R.id.control_panel_handler_open))
        idle(500)
        click(lock.findViewById(R.id.btn_control_calc))
        idle(500)
        enterCode(lock, "1234")
        assertNull(lockWindow())
        assertEquals(calculator, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun controlPanelTogglesAndBrightness() {
        val lock = lockWith(0)
        click(lock.findViewById(R.id.control_panel_handler_open))
        idle(500)
        click(lock.findViewById(R.id.check_control_auto_bright))
        // Each toggle is checked by reading back the system setting it writes.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
            Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        click(lock.findViewById(R.id.check_control_rotate))
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        val seek = lock.findViewById<SeekBar>(R.id.control_seek_brightness)
        // Drags the thumb from 90% of the width leftward by 40%, ending near the middle. On the 0
        // to 255 scale that is about 127, which the 100 to 160 range allows for.
        swipe(seek, seek.width * 0.9f, seek.height / 2f, -seek.width * 0.4f, 0f)
        val value = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        assertTrue("$value", value in 100..160)
        // The overlay's window brightness must match the setting scaled to 0..1. For example, 128
        // gives about 0.50.
        assertEquals(value / 255f, LockOverlay.layoutParam!!.screenBrightness, 0.01f)
        assertNotNull(lockWindow())
    }
}

/*
 * Robolectric tests for how the launcher and the app lock work together. Clicking a hidden app's
 * icon in the launcher starts AppLockActivity with the app's flattened component in the "cmp"
 * extra. Once the passcode or pattern matches, AppLockActivity starts that component itself. Each
 * test stores the secret through LockTestSupport's shared setting, and sets up packages, before it
 * builds the activities under test. The last test sends LauncherAction's lock and recents gestures
 * through a connected LockAccessibilityService, then through an active device admin once the
 * service is destroyed.
 */
package com.welrovan.smart.android.screenlock

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.applock.AppLockActivity
import com.welrovan.smart.android.applock.LockAccessibilityService
import com.welrovan.smart.android.lock.DeviceAdminReceiver
import com.welrovan.smart.android.lock.pattern.LockPatternUtils
import com.welrovan.smart.android.lock.pattern.LockPatternView
import com.welrovan.smart.android.screenlock.LockTestSupport.app
import com.welrovan.smart.android.screenlock.LockTestSupport.click
import com.welrovan.smart.android.screenlock.LockTestSupport.drawPattern
import com.welrovan.smart.android.screenlock.LockTestSupport.enterCode
import com.welrovan.smart.android.screenlock.LockTestSupport.idle
import com.welrovan.smart.android.screenlock.LockTestSupport.setting
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LauncherAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The Launcher's joins to the lock: a hidden app opens through the app lock; the lock and recents gestures. */
@RunWith(RobolectricTestRunner::class)
class LockLauncherTest {
    /**
     * The fake launchable app used by every test except the gesture test, which only uses
     * launcher(). Its flattened string is both the hidden-list entry and the "cmp" value the lock
     * receives.
     */
    private val secret = ComponentName("com.example.secret", "com.example.secret.Main")

    /** Robolectric reports biometrics by default; this device has none. */
    @Before
    fun noBiometrics() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
    }

    /**
     * Registers secret with the shadow package manager as a package, as an activity and under a
     * MAIN/LAUNCHER filter, so that it resolves as a launchable app. Only then does it build the
     * Launcher through setup(). The label "Secret" is what the hidden-app test searches the grid
     * for.
     */
    private fun launcher(): Launcher {
        val appInfo = ApplicationInfo().apply { packageName = secret.packageName; nonLocalizedLabel = "Secret" }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = secret.packageName; applicationInfo = appInfo })
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = secret.packageName; name = secret.className; nonLocalizedLabel = "Secret"; applicationInfo = appInfo
        })
        pm.addIntentFilterForActivity(secret, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return Robolectric.buildActivity(Launcher::class.java).setup().get()
    }

    /**
     * Each call builds a fresh AppLockActivity, so views reflect whatever settings and keyguard
     * state exist at that moment.
     */
    private fun appLock(cmp: String? = secret.flattenToString()) =
        Robolectric.buildActivity(AppLockActivity::class.java, Intent(app, AppLockActivity::class.java).putExtra("cmp", cmp)).setup().get()

    @Test
    fun hiddenAppOpensThroughTheAppLockAfterThePasscode() {
        setting.setRecoveryPasscode("1234", 4)
        val launcher = launcher()
        // The hidden list is written after the launcher is built. The test still expects an icon
        // labelled Secret in home_grid, and expects a click on it to start the lock rather than
        // the app.
        AppSettings.get(app).setHiddenAppsList(arrayListOf(secret.flattenToString()))
        val grid = launcher.findViewById<RecyclerView>(R.id.home_grid)
        // first() throws if no child carries that label, and the cast assumes every child is a
        // TextView; either failure fails the test.
        click((0 until grid.childCount).map { grid.getChildAt(it) }.first { (it as TextView).text == "Secret" })
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(AppLockActivity::class.java.name, started.component!!.className)
        assertEquals(secret.flattenToString(), started.getStringExtra("cmp"))

        // Building the lock from the captured intent keeps exactly the extras that the launcher
        // sent.
        val lock = Robolectric.buildActivity(AppLockActivity::class.java, started).setup().get()
        // A wrong code followed by a second of looper time must leave the lock open, so a failed
        // attempt does not finish the activity.
        enterCode(lock.window.decorView, "0000")
        idle(1000)
        assertFalse(lock.isFinishing)
        enterCode(lock.window.decorView, "1234")
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        assertEquals(secret, shadowOf(lock).nextStartedActivity.component)
    }

    @Test
    fun patternModeFallsBackToTheLockPattern() {
        // Cells are numbered row by row on a 3x3 grid. For example, 2 maps to (0,2), 4 to (1,1), 6
        // to (2,0) and 7 to (2,1). Only the SHA-1 of that cell list is stored.
        val cells = listOf(2, 4, 6, 7)
        setting.setRecoveryPattern(LockPatternUtils.patternToSha1(cells.map { LockPatternView.Cell.of(it / 3, it % 3) }))
        setting.setLockMode(2)
        val lock = appLock()
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.pattern_layout).visibility)
        drawPattern(lock.findViewById(R.id.pattern_view), cells)
        assertTrue(lock.isFinishing)
        assertEquals(secret, shadowOf(lock).nextStartedActivity.component)
    }

    @Test
    fun withoutBiometricsTheForgotPathAsksForTheDeviceCredential() {
        setting.setRecoveryPasscode("1234", 4)
        // With no biometrics (see noBiometrics) and no secure keyguard, the forgot button stays
        // GONE.
        assertEquals(View.GONE, appLock().findViewById<View>(R.id.btn_forgot).visibility)

        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // Only the second lock, built after both keyguard flags are true, is expected to show the
        // button.
        keyguard.setIsKeyguardSecure(true)
        keyguard.setIsDeviceSecure(true)
        val lock = appLock()
        val forgot = lock.findViewById<View>(R.id.btn_forgot)
        assertEquals(View.VISIBLE, forgot.visibility)
        click(forgot)
        val confirm = shadowOf(lock).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.action)
        // Returning RESULT_OK for the credential request moves the lock to creating a new
        // passcode, as the title check shows.
        shadowOf(lock).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.passcode_title_create), lock.findViewById<TextView>(R.id.passcode_lock_title).text)
    }

    @Test
    fun lockAndRecentsGesturesGoThroughTheAccessibilityService() {
        // The service must be listed as enabled, and create() only runs onCreate, so
        // onServiceConnected is invoked by reflection to connect it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, LockAccessibilityService::class.java).flattenToString())
        val service = Robolectric.buildService(LockAccessibilityService::class.java).create()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service.get())
        val launcher = launcher()
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher))
        LauncherAction.showRecent(launcher)
        idle()
        // idle() runs queued main-looper work first. The list must hold the lock action followed
        // by recents, in call order.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, AccessibilityService.GLOBAL_ACTION_RECENTS),
            shadowOf(service.get()).globalActionsPerformed)
        service.destroy()

        // Enabled but no longer running: the device admin locks instead.
        val admin = ComponentName(app, DeviceAdminReceiver::class.java)
        // With the service destroyed but still listed as enabled, the lock action is expected to
        // succeed through the active admin and leave the keyguard locked.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher))
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
    }
}

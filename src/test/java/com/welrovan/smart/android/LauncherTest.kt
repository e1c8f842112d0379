/*
 * Robolectric tests of the launcher's start-up, stored settings and notification badges.
 * installApp registers a fake launchable app in the shadow package manager. The tests install what
 * they need, start Launcher and read the labels of the children of its home_grid RecyclerView.
 */
package com.welrovan.smart.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNotificationListenerService
import com.welrovan.smart.android.screenlock.NLService

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A package, an activity and a MAIN/LAUNCHER intent filter are all registered so the app
     * resolves as launchable; the returned component is what the click check compares against.
     */
    private fun installApp(pkg: String, label: String): ComponentName {
        val cn = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg; name = cn.className; nonLocalizedLabel = label; applicationInfo = appInfo
        })
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return cn
    }

    @Test
    fun homeIntentStartsTheLauncherWithTheAppsAndItsSettings() {
        val calculator = installApp("com.example.calculator", "Calculator")
        // setPackage limits resolution to this app's own activities, so the check is that its home
        // activity is Launcher.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        val resolved = app.packageManager.resolveActivity(home, 0)!!.activityInfo
        assertEquals(Launcher::class.java.name, resolved.name)
        assertTrue(app is LauncherApplication)

        val launcher = Robolectric.buildActivity(Launcher::class.java, home.setClassName(app, resolved.name)).setup().get()
        val grid = launcher.findViewById<RecyclerView>(R.id.home_grid)
        val labels = (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString() }
        // The installed app must come first, with the two built-in entries, settings and Boost,
        // last; clicking that first cell must start exactly the calculator's component.
        assertEquals("Calculator", labels.first())
        assertEquals(listOf("Launcher settings", "Boost"), labels.takeLast(2))

        grid.getChildAt(0).performClick()
        assertEquals(calculator, shadowOf(launcher).nextStartedActivity.component)
    }

    @Test
    fun aSettingIsReadBackAfterTheInstanceIsRebuilt() {
        AppSettings.get(app).setDesktopColumnCount(5)
        // Clearing the cached instance through reflection makes the next get build a new one, so
        // the 5 must come from storage and not from the old object.
        AppSettings::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        assertEquals(5, AppSettings.get(app).desktopColumnCount)
        assertEquals(5, DeviceProfile.getDesktopColumns(app))
    }

    @Test
    fun anAppWithNotificationsWearsABadge() {
        installApp("com.example.chat", "Chat")
        installApp("com.example.calculator", "Calculator")
        // The shadow is given one active notification for the chat package, and
        // onListenerConnected is called directly to announce the connection before the launcher
        // starts.
        val service = Robolectric.buildService(NLService::class.java).create()
        Shadow.extract<ShadowNotificationListenerService>(service.get()).addActiveNotification("com.example.chat", 1, android.app.Notification())
        service.get().onListenerConnected()
        try {
            val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
            val grid = launcher.findViewById<RecyclerView>(R.id.home_grid)
            fun badged() = (0 until grid.childCount).map { grid.getChildAt(it) as BubbleTextView }.filter { it.hasBadge() }.map { it.text.toString() }
            val deadline = System.currentTimeMillis() + 10000
            // Badges are polled for up to 10 s. Each pass sleeps 20 ms so work on other threads
            // can run, then idles the main looper to run what was posted there.
            while (badged().isEmpty() && System.currentTimeMillis() < deadline) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            // Only Chat must wear a badge; Calculator, installed without notifications, must not.
            assertEquals(listOf("Chat"), badged())
        } finally {
            // Disconnecting and destroying in finally keeps the listener from carrying into later
            // tests, even when the assertion fails.
            service.get().onListenerDisconnected()
            service.destroy()
        }
    }
}

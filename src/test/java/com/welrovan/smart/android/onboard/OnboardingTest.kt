/*
 * Walks OnBoardingActivity through its steps under Robolectric: the agreement, the permission step
 * with its dialogs, the folder step, and the look step that ends on the Launcher as home. It also
 * covers the Play Store install referrer and the first-start sync. Tests enter through start(),
 * which resolves the MAIN/LAUNCHER entry and plays out the logo animation; toStep2() and toStep3()
 * build on it to reach later steps. Background threads are awaited by waitFor, which runs the main
 * looper between short sleeps. Each test runs against a StandInServer started in setUp and stopped
 * in tearDown, once the loader threads are idle.
 */
package com.welrovan.smart.android.onboard

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.welrovan.smart.android.ApplyThemeActivity
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.OnBoardingActivity
import com.welrovan.smart.android.R
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting
import com.welrovan.smart.android.utils.PermissionUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWallpaperManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.StandInServer
import java.io.IOException
import java.time.Duration

/** The first screen, started from the launcher icon, step by step to the home screen. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * A getter rather than a stored value, so every access reads the application of the test that
     * is running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() {
        // The icon-pack loader threads outlive the test: let them end, or they set the app's
        // settings up again with this test's context after the next test has started.
        var idleTwice = 0
        // Counts consecutive idle checks and resets to zero on any busy one. Two idle checks in a
        // row, separated by at least one 50 ms looper pass, are needed before the server is
        // stopped.
        waitFor { if (loadersIdle()) idleTwice++ else idleTwice = 0; idleTwice >= 2 }
        server.stop()
    }

    /**
     * A thread counts as busy when its name ends in -loader and no frame of its stack is
     * nativePollOnce, meaning it is not parked waiting on its message queue. With no such threads,
     * the loaders are idle.
     */
    private fun loadersIdle() = Thread.getAllStackTraces().none { (thread, stack) ->
        thread.name.endsWith("-loader") && stack.none { it.methodName == "nativePollOnce" }
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Pumps the main looper until done() holds, while background threads work. */
    private fun waitFor(done: () -> Boolean) {
        // The condition is tested before any idling, so one that already holds returns at once.
        // After 20 s, check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            idle(50)
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * False both when the view is not in the layout and when it or any ancestor is not visible,
     * since isShown checks the whole parent chain.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id)?.isShown == true

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // 100 ms of looper time lets the work the click posted, and short transitions, run before
        // the caller asserts anything.
        idle(100)
    }

    private fun launch(): OnBoardingActivity = start(app)

    /** Step 1 done: the agreement ticked and Start tapped. */
    private fun toStep2(): OnBoardingActivity = launch().apply {
        // The agreement must be ticked; without it Start only shows a toast, as the first test
        // checks.
        findViewById<CheckBox>(R.id.cb_agr).isChecked = true
        click(R.id.btn_start)
        assertTrue(shown(R.id.header_2))
    }

    /** Step 2 skipped: the logo plays back, then the folder page shows. */
    private fun toStep3(): OnBoardingActivity = toStep2().apply {
        click(R.id.btn_skip_permission)
        // Waits for both the folder page and its button, because the logo playback runs between
        // step 2 and step 3.
        waitFor { shown(R.id.page_3) && shown(R.id.btn_add_apps) }
    }

    /** The system's permission dialog answers the pending request: all granted or all denied. */
    private fun answer(activity: Activity, grant: Boolean): List<String> {
        // The permission request appears as an activity started for result; its intent is needed
        // to route the answer back.
        val ask = shadowOf(activity).nextStartedActivityForResult
        val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Grants the permissions in the shadow application first, so later permission checks agree
        // with the result handed back.
        if (grant) shadowOf(app).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Builds the result the system permission screen returns: the requested names and a
        // results array of the same length, with every entry granted or every entry denied.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        idle(100)
        // The names are returned so a caller can compare two successive requests.
        return names.toList()
    }

    private fun startedHome(): Intent {
        var started: Intent? = null
        // Polls the application's started-activity queue; reading an intent removes it, so the
        // first non-null one is kept and returned.
        waitFor { started = shadowOf(app).nextStartedActivity; started != null }
        return started!!
    }

    private fun assertOpensHome(started: Intent) {
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME))
        // Resolves the intent through PackageManager, so it must match the Launcher's HOME filter
        // rather than merely name a class.
        assertEquals(Launcher::class.java.name, app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
        // Reaching home also clears the first-launch flag.
        assertFalse(AppSettings.get(app).isAppFirstLaunch)
    }

    @Test
    fun agreementIsRequiredThenConsentLeadsToThePermissionStep() {
        val activity = launch()
        assertTrue(activity.shown(R.id.header_1))
        // Start without the ticked box shows the agreement toast and stays on step 1.
        activity.click(R.id.btn_start)
        assertEquals(activity.getString(R.string.ob_toast_agreement), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shown(R.id.header_1))
        assertFalse(activity.shown(R.id.header_2))

        activity.findViewById<CheckBox>(R.id.cb_agr).isChecked = true
        activity.click(R.id.btn_start)
        assertTrue(activity.shown(R.id.header_2))
        assertTrue(activity.shown(R.id.btn_allow))
        // Consent is stored in the consent_info preferences as soon as step 2 opens.
        assertTrue(app.getSharedPreferences("consent_info", Context.MODE_PRIVATE).contains("KEY_EXISTS"))
        // Back returns to the agreement.
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.header_1))
    }

    @Test
    fun grantedPermissionsWithTheLockBoxTurnTheLockScreenOn() {
        val activity = toStep2()
        activity.click(R.id.btn_allow)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.READ_PHONE_STATE in asked)
        answer(activity, true)

        // Writing settings is allowed here; the accessibility service is a settings screen the
        // user turns on and comes back from.
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's yes box is ticked before OK is pressed.
        dialog.findViewById<CheckBox>(R.id.check_yes).isChecked = true
        dialog.findViewById<View>(R.id.dialog_ok).performClick()
        val accessibility = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.action)
        // Enables the app's accessibility service in the secure settings, as the user would on
        // that screen, before the result reaches the activity.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/com.welrovan.smart.android.applock.LockAccessibilityService")
        // Sending the result back moves the flow on, and it reaches step 3.
        shadowOf(activity).receiveResult(accessibility.intent, Activity.RESULT_OK, null)

        waitFor { activity.shown(R.id.page_3) }
        // With the permissions granted and the service enabled, the lock-screen preference ends up
        // on.
        assertTrue(LockSetting.get().isLockScreenEnablePref())
    }

    @Test
    fun deniedPermissionsAskAgainAndSkipGoesOnWithoutTheLock() {
        val activity = toStep2()
        // "Read more" explains each permission; continue asks for them.
        activity.click(R.id.btn_permission_read)
        // The positive button of the explanation dialog goes on to the permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        val asked = answer(activity, false)
        // Denied without "never ask again": the same request comes once more, and step 2 stays.
        assertEquals(asked, answer(activity, false))
        assertTrue(activity.shown(R.id.header_2))

        activity.click(R.id.btn_permission_read)
        // The neutral button of the same dialog skips the permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { activity.shown(R.id.page_3) }
        // After the denials, step 3 shows the lock box unticked and the preference stays off.
        assertFalse(activity.findViewById<CheckBox>(R.id.cb_lock_screen).isChecked)
        assertFalse(LockSetting.get().isLockScreenEnablePref())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // app labels are measured by the real text engine
    fun folderStepProposesFoldersForTheInstalledApps() {
        // Two social apps and two others: WhatsApp and Facebook collapse into the single Social
        // row, giving three rows in all.
        installApps(app, "com.whatsapp" to "WhatsApp", "com.facebook.katana" to "Facebook",
            "com.spotify.music" to "Spotify", "com.example.notes" to "Notes")
        val activity = toStep3()
        val list = activity.findViewById<RecyclerView>(R.id.folderList)
        // Waits for an adapter with items and for laid-out child views, because the names are read
        // from the children.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_app_name).text.toString() }
        // Social apps make one folder, shown first; apps of no known category or alone stay apps.
        assertEquals(listOf("Social", "Notes", "Spotify"), names)

        // Unticking folders hides the folder content at once, before Add apps is tapped.
        activity.findViewById<CheckBox>(R.id.cb_folder).isChecked = false
        assertFalse(activity.shown(R.id.lin_folder_content))
        activity.click(R.id.btn_add_apps)
        // The folder choice is kept inverted, for the home screen to read.
        assertTrue(app.getSharedPreferences("smart_folder", Context.MODE_PRIVATE).getBoolean("folder_loaded_5", false))
    }

    @Test
    fun lookStepSetsWallpaperAndIconsThenOpensTheHomeScreen() {
        val activity = toStep3()
        // Add apps moves on to the look step with its wallpaper and icon switches.
        activity.click(R.id.btn_add_apps)
        assertTrue(activity.shown(R.id.btn_finish_wallpaper))
        assertTrue(activity.shown(R.id.cb_change_wallpaper))
        activity.click(R.id.btn_finish_wallpaper)

        assertOpensHome(startedHome())
        // The onboarding activity finishes itself after it starts home.
        assertTrue(activity.isFinishing)
        // With the icon switch left on, the icon pack is set to the app's own package name.
        assertEquals(app.packageName, AppSettings.get(app).iconPack)
        // Robolectric's wallpaper shadow keeps the bitmap it is given, so a non-null system bitmap
        // means a wallpaper was set.
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null)
    }

    /** A device whose wallpaper service fails to take the picture. */
    @Implements(WallpaperManager::class)
    class FailingWallpaperManager : ShadowWallpaperManager() {
        /**
         * Overrides the four-argument setBitmap, so every wallpaper set that goes through it
         * throws IOException("refused").
         */
        @Implementation
        override fun setBitmap(image: Bitmap?, crop: Rect?, backup: Boolean, which: Int): Int = throw IOException("refused")
    }

    @Test
    @Config(shadows = [FailingWallpaperManager::class])
    fun lookStepOpensTheHomeScreenWhenTheWallpaperCannotBeSet() {
        val activity = toStep3()
        activity.click(R.id.btn_add_apps)
        activity.click(R.id.btn_finish_wallpaper)
        // The failed wallpaper does not stop home from opening, and the icon pack is still
        // applied.
        assertOpensHome(startedHome())
        assertEquals(app.packageName, AppSettings.get(app).iconPack)
    }

    @Test
    fun lookStepWithBothSwitchesOffKeepsTheSystemWallpaperAndIcons() {
        val activity = toStep3()
        activity.click(R.id.btn_add_apps)
        activity.findViewById<SwitchCompat>(R.id.cb_change_wallpaper).isChecked = false
        activity.findViewById<SwitchCompat>(R.id.cb_change_iconpack).isChecked = false
        activity.click(R.id.btn_finish_wallpaper)

        assertOpensHome(startedHome())
        // With icons left unchanged, the icon pack is stored as system_theme.
        assertEquals("system_theme", AppSettings.get(app).iconPack)
        // No bitmap ever reached the wallpaper manager.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun skipAllFromThePermissionStepOpensTheHomeScreen() {
        val activity = toStep2()
        // Skip all starts the logo playback that ends on the home screen.
        activity.click(R.id.btn_finish_all)
        // While the logo plays back, back does nothing.
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.header_2))
        assertOpensHome(startedHome())
    }

    @Test
    fun backStillWorksAfterSkipAllDuringTheStepAnimationAndAResultOnStep3() {
        val activity = toStep2()
        activity.findViewById<CheckBox>(R.id.cb_lock_screen).isChecked = false
        activity.click(R.id.btn_skip_permission)
        // Skip all tapped while the logo plays back to step 3 is dropped, not kept for later.
        activity.findViewById<View>(R.id.btn_finish_all).performClick()
        waitFor { activity.shown(R.id.page_3) }
        // Nothing was started, so the skip-all tap made during the playback is not replayed once
        // step 3 appears.
        assertNull(shadowOf(app).nextStartedActivity)

        // A screen's result arriving on step 3 re-shows step 3 and leaves back working.
        shadowOf(activity).callOnActivityResult(PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE, Activity.RESULT_CANCELED, null)
        assertTrue(activity.shown(R.id.page_3))
        activity.onBackPressed()
        // Back from step 3 returns to step 2.
        assertTrue(activity.shown(R.id.header_2))
    }

    /** The Play Store's referrer service, answering with the given referrer and times. */
    private fun playReferrer(referrer: String, clickSeconds: Long, installSeconds: Long) {
        // Installs a package for the store that declares the referrer service, so the install
        // referrer client can find it and bind to it.
        val vending = "com.android.vending"
        val service = ComponentName(vending, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val appInfo = ApplicationInfo().apply { packageName = vending }
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = vending; versionCode = 80837300; applicationInfo = appInfo
            services = arrayOf(ServiceInfo().apply { packageName = vending; name = service.className; applicationInfo = appInfo })
        })
        // Binding to that component returns this in-process Stub, so every request gets the same
        // bundle without any real store.
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            // c answers each request with a bundle holding the referrer string and the click and
            // install-begin times in seconds.
            override fun c(request: Bundle): Bundle = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", clickSeconds)
                putLong("install_begin_timestamp_seconds", installSeconds)
            }
        })
    }

    @Test
    fun themeReferrerDownloadsTheThemeAndOpensItsApplyScreen() {
        // Adds an external storage directory for the theme download to write into.
        ShadowEnvironment.addExternalDir("storage")
        // The click is at 1000 s and the install begins at 1600 s, 600 s later, with utm_term
        // Theme and utm_content 101.
        playReferrer("utm_source=google-play&utm_medium=organic&utm_term=Theme&utm_content=101", 1000, 1600)
        val activity = toStep2()
        // The referrer is read in the background; skipping before that finishes would not see it.
        waitFor { !activity.isLoadingReferrerPackage }
        activity.click(R.id.btn_skip_permission)

        val apply = shadowOf(app).nextStartedActivity
        assertEquals(ApplyThemeActivity::class.java.name, apply.component!!.className)
        // The apply screen receives the theme's package and the dy_theme type.
        assertEquals("_neon_night", apply.getStringExtra("package"))
        assertEquals("dy_theme", apply.getStringExtra("type"))
        // The onboarding screen finishes once the apply screen is started.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherOrLateReferrersLeaveTheStepsAsTheyAre() {
        // Two rounds, neither of which may start anything: a Wallpaper term from source ads with
        // the install 600 s after the click, and a Theme term 1900 s after it. The first differs
        // from the working case by its term and source, the second only by its delay.
        for (referrer in listOf("utm_source=ads&utm_term=Wallpaper&utm_content=101" to 600L, "utm_term=Theme&utm_content=101" to 1900L)) {
            // The install time is the click time plus the round's delay, for example 1000 + 1900 =
            // 2900.
            playReferrer(referrer.first, 1000, 1000 + referrer.second)
            val activity = toStep2()
            waitFor { !activity.isLoadingReferrerPackage }
            activity.click(R.id.btn_skip_permission)
            waitFor { activity.shown(R.id.page_3) }
            assertNull(shadowOf(app).nextStartedActivity)
            // Each round's screen is ended before the next round builds a new one.
            activity.finish()
        }
    }

    @Test
    fun leavingTheFirstScreenClosesTheReferrerConnection() {
        // A Theme referrer with the install 1900 s after the click.
        playReferrer("utm_term=Theme&utm_content=101", 1000, 2900)
        // Built directly rather than through start(), so the ActivityController is kept for
        // destroy() later.
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup()
        // Plays out the logo animation, as start() does.
        idle(2500)
        screen.get().apply { findViewById<CheckBox>(R.id.cb_agr).isChecked = true; click(R.id.btn_start) }
        waitFor { !screen.get().isLoadingReferrerPackage }
        // No connection has been unbound while the screen is alive.
        assertEquals(0, shadowOf(app).unboundServiceConnections.size)
        screen.destroy()
        // Destroying the screen unbinds exactly one connection.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun firstStartQueuesTheSyncThatLooksUpTheCountry() {
        launch()
        // single() fails unless exactly one work item is queued under the unique name
        // initial_daily_sync.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("initial_daily_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // A second launch still leaves one entry, so the unique work is not queued twice.
        launch()
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("initial_daily_sync").get().size)

        // Start the queued work as WorkManager's schedulers do once its delay and network are met.
        assertTrue(work.tags.any { it.endsWith("utils.FirstTimeSyncWorker") })
        // startWork runs it at once, without waiting for its delay or its network constraint;
        // generation 0 is the first time it was queued.
        WorkManagerImpl.getInstance(app).startWork(StartStopToken(WorkGenerationalId(work.id.toString(), 0)))
        waitFor { WorkManager.getInstance(app).getWorkInfoById(work.id).get().state == WorkInfo.State.SUCCEEDED }
        // The stand-in geo service places this machine's address in Germany.
        assertEquals("DE", getCountryCode(app))
        // Its push topic reached Firebase, which keeps it queued while the push server can't be had.
        waitFor { app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")!!.contains("S!DE") }
    }

    /**
     * The helpers live in the companion, so they need no test instance.
     */
    companion object {
        /** Starts the app as the device's home screen does from its icon: the MAIN/LAUNCHER entry. */
        fun start(app: Application): OnBoardingActivity {
            // setPackage limits the query to this app's own launcher entries.
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // first() throws if the app declares no MAIN/LAUNCHER activity.
            val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
            assertEquals(OnBoardingActivity::class.java.name, info.name)
            // The resolved class name is set on the intent, so setup() runs with the same intent a
            // launch from the icon would carry.
            val activity = Robolectric.buildActivity(OnBoardingActivity::class.java, main.setClassName(app, info.name)).setup().get()
            // The logo animation: 67 frames of 35 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            return activity
        }

        /** Puts apps on the device, each with one launcher activity (seen by LauncherApps and PackageManager). */
        fun installApps(context: Context, vararg apps: Pair<String, String>) {
            val user = Process.myUserHandle()
            for ((pkg, label) in apps) {
                // nonLocalizedLabel sets the label directly, so no resources are needed.
                val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
                shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
                val info = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label; applicationInfo = appInfo }
                shadowOf(context.packageManager).addOrUpdateActivity(info)
                // The MAIN/LAUNCHER filter makes queryIntentActivities return the new activity.
                shadowOf(context.packageManager).addIntentFilterForActivity(ComponentName(pkg, info.name),
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                // LauncherActivityInfo has no public constructor, so reflection builds one from an
                // internal record holding the activity, an incremental state that is not loading
                // with progress 1, and the user.
                val launcherInfo = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
                    ClassParameter.from(Context::class.java, context),
                    ClassParameter.from(LauncherActivityInfoInternal::class.java,
                        LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0L), user)))
                // Registers the entry with the LauncherApps shadow for the current user, so
                // launcher-side app lists see it as well.
                shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, launcherInfo)
            }
        }
    }
}

/*
 * Exercises a range of Launcher features under Robolectric with native graphics. These include
 * broadcast receivers, crash files and their upload, the snake game page, boost, and the themes
 * strip fed from the theme database. It also covers push notifications and token upload, the
 * default-home prompt, the lock-service watchdog and the blurred search backdrop. Most tests build
 * a fresh Launcher and drive it through clicks, looper time and static flags on Launcher and
 * LauncherApplication. Tests that reach the network start a StandInServer and stop it in finally.
 * Work on other threads is awaited with sleep loops, most of which also idle the main looper,
 * bounded by a 10 s deadline.
 */
package com.welrovan.smart.android.panels

import android.content.ComponentName
import android.content.Intent
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.backup.Crash
import com.welrovan.smart.android.WidgetAdder
import com.welrovan.smart.android.contest.LuckySpinActivity
import com.welrovan.smart.android.wizard.CleanWizard
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.settings.ui.ThemesActivity
import com.welrovan.smart.android.widget.ThemesLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import org.robolectric.shadows.ShadowDialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.welrovan.smart.android.core.blur.ImageUtils
import org.robolectric.shadows.ShadowSystemClock
import com.welrovan.smart.android.applock.LockAccessibilityService
import com.welrovan.smart.android.settings.LockSetting
import android.Manifest
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.fcm.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.app.ActivityManager
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Screens
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.ReportsBackend
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theReceiversMarkTheLauncherForRestartAndANewWallpaper() {
        // Static flags outlive a single test in the same process, so each is reset before the
        // broadcast that should set it.
        Launcher.mShouldRestart = false
        // USER_INITIALIZE is sent only to this package; this first check runs without a Launcher.
        app.sendBroadcast(Intent("android.intent.action.USER_INITIALIZE").setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertTrue(Launcher.mShouldRestart)
        Launcher.mShouldRestart = false

        // A Launcher is built before the wallpaper broadcast, unlike the first check.
        Robolectric.buildActivity(Launcher::class.java).setup()
        Launcher.mIsWallpaperChanged = false
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        ShadowLooper.idleMainLooper()
        assertTrue(Launcher.mIsWallpaperChanged)
    }

    /**
     * Hands an exception to the default uncaught-exception handler in place, as a real crash
     * would. The crash directory is returned for the caller to inspect.
     */
    private fun crash(): File {
        val crashDir = File(app.filesDir, "crash")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        return crashDir
    }

    @Test
    fun anUncaughtExceptionIsWrittenAndReportedOnce() {
        val server = StandInServer.start()
        try {
            ReportsBackend.REPORTS.clear()
            LauncherApplication.LAUNCHER_SEND_CRASH = true
            val crashDir = crash()
            val deadline = System.currentTimeMillis() + 10000
            // Loops until a report has arrived and the crash directory is empty, or 10 s have
            // passed; both conditions are checked together.
            while ((ReportsBackend.REPORTS.isEmpty() || crashDir.list()!!.isNotEmpty()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(1, ReportsBackend.REPORTS.size)
            assertTrue(ReportsBackend.REPORTS[0].get("errorcontent").asString.contains("boom"))
            // Sent, so nothing is left for the next start to send again.
            assertEquals(0, crashDir.list()!!.size)
            // Crash.onStart on the same directory finds nothing left to send, so after 300 ms the
            // count is still 1.
            Crash.onStart(app, crashDir)
            Thread.sleep(300)
            assertEquals(1, ReportsBackend.REPORTS.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun withCrashSendingOffTheReportStaysLocal() {
        val server = StandInServer.start()
        try {
            ReportsBackend.REPORTS.clear()
            // With sending off, the written file stays in the crash directory and nothing reaches
            // the backend.
            LauncherApplication.LAUNCHER_SEND_CRASH = false
            val crashDir = crash()
            Thread.sleep(300)
            assertEquals(0, ReportsBackend.REPORTS.size)
            // single() also demands that exactly one crash file was written.
            assertTrue(crashDir.listFiles()!!.single().readText().contains("boom"))
        } finally {
            // Restores the static flag, so later tests send crash reports again.
            LauncherApplication.LAUNCHER_SEND_CRASH = true
            server.stop()
        }
    }

    @Test
    fun theEmptyScreensAreDeclared() {
        for (cls in listOf(LuckySpinActivity::class.java, WidgetAdder::class.java)) {
            // getActivityInfo throws for an undeclared component, so a non-null result shows each
            // activity is declared in the manifest.
            assertNotNull(app.packageManager.getActivityInfo(ComponentName(app, cls), 0))
        }
    }

    /**
     * Steps are counted in units of 180 ms of looper time; ticks(4) advances 720 ms.
     */
    private fun ticks(n: Int) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(180L * n))

    @Test
    fun theGamePageStartsEatsKeepsTheBestScorePausesAndEndsOnAWall() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val game = launcher.findViewById<View>(R.id.snake_game)
        val pager = launcher.findViewById<ViewPager>(R.id.workspace)
        // onSwithToGameClicked moves the pager to position 0, the game page.
        launcher.onSwithToGameClicked()
        assertEquals(0, pager.currentItem)
        val score = game.findViewById<TextView>(R.id.tv_score)
        val best = game.findViewById<TextView>(R.id.tv_best_score)

        // The first press of btn_pause starts the game, the second pauses it and the third resumes
        // it.
        game.findViewById<View>(R.id.btn_pause).performClick()
        ticks(4) // the first apple lies four cells ahead
        // One apple eaten scores 10.
        assertEquals("10", score.text.toString())
        game.findViewById<View>(R.id.btn_pause).performClick()
        ticks(20)
        assertEquals("10", score.text.toString())
        // While the game is only paused, the best score stays 0; it changes only once the game
        // ends.
        assertEquals("0", best.text.toString())

        game.findViewById<View>(R.id.btn_pause).performClick()
        game.findViewById<View>(R.id.up).performClick()
        ticks(12) // up to the wall (the next apple lies at random, so it may be eaten on the way)
        // Hitting the wall ends the game, and the final score becomes the best score.
        assertEquals(score.text.toString(), best.text.toString())
        assertTrue(best.text.toString().toInt() >= 10)
        Screens.save(launcher.window.decorView, "game-page")

        game.findViewById<View>(R.id.btn_restart).performClick()
        // Restart sets the score back to 0.
        assertEquals("0", score.text.toString())
        // Back pauses a running game instead of leaving the page.
        launcher.onBackPressed()
        ticks(10)
        // Ten ticks after back the score is still 0, so the game is not moving.
        assertEquals("0", score.text.toString())
    }

    @Test
    fun boostEndsTheBackgroundAppsAndShowsTheResult() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // A single process with CACHED importance, which boost is expected to end.
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("com.example.bg", 7, arrayOf("com.example.bg")).apply {
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        launcher.boost()
        // The ActivityManager shadow records the last package passed to killBackgroundProcesses.
        assertEquals("com.example.bg", am.backgroundPackage)
        assertEquals(app.getString(R.string.boost_optimized),
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message_toast).text.toString())

        // Shows the result directly with 200 in the freed text; the last argument is false here
        // and true in the next test.
        CleanWizard.showBoostResult(launcher, app.getString(R.string.boost_freed, 200L), false, launcher.workspace, false)
        val result = launcher.findViewById<View>(R.id.booster_result)
        assertEquals(View.VISIBLE, result.visibility)
        assertTrue(result.findViewById<TextView>(R.id.boost_result).text.contains("200"))
        // Alpha is set to 1 so the saved picture shows the end of the fade-in.
        result.alpha = 1f // the picture at the end of its fade-in
        Screens.save(launcher.window.decorView, "boost-result", idle = false)
        // Within 5 s of looper time the result has hidden itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(View.GONE, result.visibility)
    }

    @Test
    fun aBoostResultFadesOutAlsoWhenNoAdMayLoad() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val result = launcher.findViewById<View>(R.id.booster_result)
        repeat(2) { // the second ad request comes within the pause after a failed one
            CleanWizard.showBoostResult(launcher, app.getString(R.string.boost_freed, 200L), false, launcher.workspace, true)
            // Each round gets 20 s of looper time, and both rounds must end with the result gone.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20000))
            assertEquals(View.GONE, result.visibility)
        }
    }

    @Test
    fun theThemesStripShowsAtMostTenPromoThemesAndMoreOpensTheStore() {
        // Twelve PlayStore themes under one source whose URL contains sense; the strip must cap
        // them at ten.
        val db = DyThemesDatabase.getDatabase(app)
        runBlocking {
            // insert returns the new row id, which becomes every theme's sourceId.
            val source = db.sourceDao().insert(SourceEntity(dev = "Promo", url = "https://themes.example/sense/list.json", lastUpdateTime = 1)).toInt()
            db.dyThemesDao().insertThemes((1..12).map {
                DyThemeEntity(serverId = it, uuid = "p$it", version = 1, name = "Promo $it", packageName = "com.promo.t$it", creator = "Promo",
                    thumb = "", icon = "", promo = "", filePath = "", rating = 4f, updatedAt = 1, createdAt = 1, sourceId = source,
                    ratio = 2f, synced = 0, themeType = ThemeType.PlayStore)
            })
        }
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val strip = launcher.workspace.homePage.findViewById<ThemesLayout>(R.id.themes_layout)
        val deadline = System.currentTimeMillis() + 10000
        // The strip turns visible after its data loads on another thread; sleeping and idling the
        // looper lets both sides advance.
        while (strip.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        assertEquals(10, strip.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        strip.findViewById<View>(R.id.btn_side_more).performClick()
        // More opens ThemesActivity.
        assertEquals(ThemesActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun theThemesStripShowsThePromoSourceAfterTheStoresCatalogueSync() {
        val server = StandInServer.start()
        try {
            // Sets the private static INSTANCE field to null, so a later database request opens a
            // new instance instead of reusing one from an earlier test.
            DyThemesDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true; set(null, null) }
            val repo = DyThemeRepository.getInstance() as DyRepository<*>
            repo.database = DyApiService.getDatabase(app)
            repo.loadPlayThemes(app)
            val deadline = System.currentTimeMillis() + 10000
            // Polls until a source whose URL contains sense is stored, or the 10 s deadline
            // passes; the same deadline then bounds the wait for the strip.
            while (runBlocking { repo.database.sourceDao().getSourceIDUrlContains("%sense%") } == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val strip = Robolectric.buildActivity(Launcher::class.java).setup().get().workspace.homePage.findViewById<ThemesLayout>(R.id.themes_layout)
            while (strip.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
            // Three themes come from the synced catalogue.
            assertEquals(3, strip.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        } finally {
            server.stop()
        }
    }

    /**
     * Builds the messaging service and delivers a data-only message. Returns the saved intent
     * behind the content PendingIntent of the notification whose title matches the message's title
     * pair, or null when no such notification was posted.
     */
    private fun push(vararg data: Pair<String, String>): Intent? {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.example").setData(mapOf(*data)).build())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        return posted.find { it.extras.getString("android.title") == data.toMap()["title"] }?.let { shadowOf(it.contentIntent).savedIntent }
    }

    @Test
    fun aPushMessageIsPostedAndItsTapOpensTheStoreItemALinkOrTheLauncher() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A message of type theme opens ThemesActivity with its id and type as extras.
        val theme = push("title" to "New theme", "msg" to "Try it", "id" to "42", "type" to "theme")!!
        assertEquals(ThemesActivity::class.java.name, theme.component!!.className)
        assertEquals("42", theme.getStringExtra("ID"))
        assertEquals("theme", theme.getStringExtra("TYPE"))
        // A clickAction opens the link as a VIEW intent.
        val link = push("title" to "Read this", "msg" to "A page", "clickAction" to "https://example.org/a")!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.org/a", link.dataString)
        // With neither a type nor a link, the tap opens the Launcher.
        assertEquals(Launcher::class.java.name, push("title" to "Hello", "msg" to "Hi")!!.component!!.className)
        val channels = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.channelId }
        // One channel per notification in posting order: theme_notification for the theme message,
        // and message for the link and the plain one.
        assertEquals(listOf("theme_notification", "message", "message"), channels)
        // A second theme message, posted before the first is tapped, opens its own theme.
        assertEquals("43", push("title" to "Another theme", "msg" to "Try it", "id" to "43")!!.getStringExtra("ID"))
    }

    @Test
    fun withoutTheNotificationPermissionNothingIsPosted() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission denied, push finds no notification and returns null.
        assertEquals(null, push("title" to "New theme", "msg" to "Try it", "id" to "42"))
    }

    @Test
    fun aNewTokenIsSentToTheServer() {
        val server = StandInServer.start()
        try {
            // Firebase answers the token request on the main thread, so that runs while registering.
            val registered = GlobalScope.async(Dispatchers.IO) { DyApiService.initAct(app) }
            // The coroutine runs on IO while this thread keeps idling the main looper, where
            // Firebase's answer arrives.
            while (!registered.isCompleted) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            assertTrue(runBlocking { registered.await() })
            val prefs = app.getSharedPreferences("GameZop", android.content.Context.MODE_PRIVATE)
            // Registration leaves pending_firebase set until a token has been sent.
            assertTrue(prefs.getBoolean("pending_firebase", false))
            Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-7")
            val deadline = System.currentTimeMillis() + 10000
            // The default of true keeps the loop waiting while the key is missing.
            while (prefs.getBoolean("pending_firebase", true) && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(false, prefs.getBoolean("pending_firebase", true))
            // addInformation appends device details to the builder, and the new token must appear
            // among them.
            assertTrue(StringBuilder().also { com.welrovan.smart.android.backup.CustomExceptionHandler.addInformation(app, it) }.contains("Token: token-7"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun whileAnotherHomeIsDefaultALaterLaunchAsksOnceAQuarterHourHasPassed() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Another app now resolves for HOME, so the Launcher is not the default home.
        shadowOf(app.packageManager).addResolveInfoForIntent(home, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "com.example.home.Home" }
        })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val welcome = app.getSharedPreferences("_welcome", android.content.Context.MODE_PRIVATE)
        Robolectric.buildActivity(Launcher::class.java).setup()
        assertEquals(null, ShadowDialog.getLatestDialog())
        // The first launch is counted and posts notification 234 instead of a dialog.
        assertEquals(1L, welcome.getLong("launch_count", 0))
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(234))

        // Within a quarter of an hour of the last launch: no dialog.
        Robolectric.buildActivity(Launcher::class.java).setup()
        assertEquals(null, ShadowDialog.getLatestDialog())

        // Backdates the last launch by 20 minutes (1,200,000 ms), past the 15-minute gap, so the
        // next launch shows the dialog.
        welcome.edit().putLong("last_launch_time", System.currentTimeMillis() - 20 * 60 * 1000L).commit()
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.dialog_ok).performClick()
        ShadowLooper.idleMainLooper()
        // OK on the dialog opens the system's home settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(launcher).nextStartedActivity.action)
    }

    @Test
    fun theWatchdogRevivesAKilledLockServiceAndWarnsAtMostEveryTwoHours() {
        LockSetting.get().setLockScreenEnable(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // Enables the lock accessibility service, alongside the granted permissions and the lock
        // screen turned on.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, LockAccessibilityService::class.java).flattenToString())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup()
        val deadline = System.currentTimeMillis() + 10000
        // Waits up to 10 s for notification 2341, the watchdog's warning.
        while (nm.getNotification(2341) == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        assertNotNull(nm.getNotification(2341))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Pause and resume run the check again; after 1.5 s no new warning appears, because the
        // last one is within two hours.
        launcher.pause().resume()
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        assertEquals(null, nm.getNotification(2341))
    }

    @Test
    fun theSearchOverlayStandsOnTheBlurredWallpaperWhileItShows() {
        // A 60x100 bitmap in one colour becomes the wallpaper; blurring it writes the file at
        // getBlurFilePath.
        ImageUtils.setWallpaperId(app, Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) })
        val blurFile = File(ImageUtils.getBlurFilePath(app))
        val deadline = System.currentTimeMillis() + 10000
        // Waits until the blurred file exists, so the Launcher finds it at startup.
        while (!blurFile.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val blur = launcher.findViewById<View>(R.id.blur_layout)
        launcher.openSearch()
        // 600 ms of looper time lets the search overlay open over the blur layer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.VISIBLE, blur.visibility)
        assertTrue(launcher.findViewById<View>(R.id.blur_layout_search).background is BitmapDrawable)
        launcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Back closes the search, and within 1 s the blur layer is gone.
        assertEquals(View.GONE, blur.visibility)
    }

    @Test
    fun aWallpaperBlurredAfterTheStartBecomesTheSearchBackdrop() {
        val blur = Robolectric.buildActivity(Launcher::class.java).setup().get().findViewById<View>(R.id.blur_layout)
        // Set after the Launcher is built; the blur layer's background turns into a BitmapDrawable
        // once the blurred image is ready.
        ImageUtils.setWallpaperId(app, Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888))
        val deadline = System.currentTimeMillis() + 10000
        while (blur.background !is BitmapDrawable && System.currentTimeMillis() < deadline) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        assertTrue(blur.background is BitmapDrawable)
    }
}

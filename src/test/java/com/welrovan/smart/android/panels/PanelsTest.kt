package com.welrovan.smart.android.panels

import android.content.ComponentName
import android.content.Intent
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.backup.Crash
import com.welrovan.smart.android.WidgetAdder
import com.welrovan.smart.android.contest.LuckySpinActivity
import com.welrovan.smart.android.wizard.CleanWizard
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
        Launcher.mShouldRestart = false
        app.sendBroadcast(Intent("android.intent.action.USER_INITIALIZE").setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertTrue(Launcher.mShouldRestart)
        Launcher.mShouldRestart = false

        Robolectric.buildActivity(Launcher::class.java).setup()
        Launcher.mIsWallpaperChanged = false
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        ShadowLooper.idleMainLooper()
        assertTrue(Launcher.mIsWallpaperChanged)
    }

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
            while ((ReportsBackend.REPORTS.isEmpty() || crashDir.list()!!.isNotEmpty()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(1, ReportsBackend.REPORTS.size)
            assertTrue(ReportsBackend.REPORTS[0].get("errorcontent").asString.contains("boom"))
            // Sent, so nothing is left for the next start to send again.
            assertEquals(0, crashDir.list()!!.size)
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
            LauncherApplication.LAUNCHER_SEND_CRASH = false
            val crashDir = crash()
            Thread.sleep(300)
            assertEquals(0, ReportsBackend.REPORTS.size)
            assertTrue(crashDir.listFiles()!!.single().readText().contains("boom"))
        } finally {
            LauncherApplication.LAUNCHER_SEND_CRASH = true
            server.stop()
        }
    }

    @Test
    fun theEmptyScreensAreDeclared() {
        for (cls in listOf(LuckySpinActivity::class.java, WidgetAdder::class.java)) {
            assertNotNull(app.packageManager.getActivityInfo(ComponentName(app, cls), 0))
        }
    }

    private fun ticks(n: Int) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(180L * n))

    @Test
    fun theGamePageStartsEatsKeepsTheBestScorePausesAndEndsOnAWall() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val game = launcher.findViewById<View>(R.id.snake_game)
        val pager = launcher.findViewById<ViewPager>(R.id.workspace)
        launcher.onSwithToGameClicked()
        assertEquals(0, pager.currentItem)
        val score = game.findViewById<TextView>(R.id.tv_score)
        val best = game.findViewById<TextView>(R.id.tv_best_score)

        game.findViewById<View>(R.id.btn_pause).performClick()
        ticks(4) // the first apple lies four cells ahead
        assertEquals("10", score.text.toString())
        game.findViewById<View>(R.id.btn_pause).performClick()
        ticks(20)
        assertEquals("10", score.text.toString())
        assertEquals("0", best.text.toString())

        game.findViewById<View>(R.id.btn_pause).performClick()
        game.findViewById<View>(R.id.up).performClick()
        ticks(12) // up to the wall
        assertEquals("10", best.text.toString())
        Screens.save(launcher.window.decorView, "game-page")

        game.findViewById<View>(R.id.btn_restart).performClick()
        assertEquals("0", score.text.toString())
        // Back pauses a running game instead of leaving the page.
        launcher.onBackPressed()
        ticks(10)
        assertEquals("0", score.text.toString())
    }

    @Test
    fun boostEndsTheBackgroundAppsAndShowsTheResult() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("com.example.bg", 7, arrayOf("com.example.bg")).apply {
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        launcher.boost()
        assertEquals("com.example.bg", am.backgroundPackage)
        assertEquals(app.getString(R.string.boost_optimized),
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message_toast).text.toString())

        CleanWizard.showBoostResult(launcher, app.getString(R.string.boost_freed, 200L), false, launcher.workspace, false)
        val result = launcher.findViewById<View>(R.id.booster_result)
        assertEquals(View.VISIBLE, result.visibility)
        assertTrue(result.findViewById<TextView>(R.id.boost_result).text.contains("200"))
        result.alpha = 1f // the picture at the end of its fade-in
        Screens.save(launcher.window.decorView, "boost-result", idle = false)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(View.GONE, result.visibility)
    }
}

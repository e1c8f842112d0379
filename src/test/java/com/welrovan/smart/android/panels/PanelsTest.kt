package com.welrovan.smart.android.panels

import android.content.ComponentName
import android.content.Intent
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.backup.Crash
import com.welrovan.smart.android.WidgetAdder
import com.welrovan.smart.android.contest.LuckySpinActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.ReportsBackend
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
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
}

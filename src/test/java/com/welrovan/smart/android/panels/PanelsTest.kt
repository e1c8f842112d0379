package com.welrovan.smart.android.panels

import android.content.ComponentName
import android.content.Intent
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.WidgetAdder
import com.welrovan.smart.android.contest.LuckySpinActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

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

    @Test
    fun theEmptyScreensAreDeclared() {
        for (cls in listOf(LuckySpinActivity::class.java, WidgetAdder::class.java)) {
            assertNotNull(app.packageManager.getActivityInfo(ComponentName(app, cls), 0))
        }
    }
}

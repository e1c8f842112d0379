/*
 * Checks the settings hub's navigation. Each row adds a tagged fragment or starts another
 * activity, and back pops the fragment and restores the hub title. An EXTRA_ID in the starting
 * intent opens that row at once, and the hidden-apps row asks for the passcode first when a lock
 * is set. hub builds the activity through setup, and open clicks a row and idles the main looper
 * so the fragment transaction has committed before the fragment manager is queried.
 */
package com.welrovan.smart.android.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.settings.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsHubTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun hub(extra: Int? = null): SettingsActivity {
        val intent = Intent(app, SettingsActivity::class.java)
        // Without an extra no EXTRA_ID is put, so the hub starts on its list.
        if (extra != null) intent.putExtra(SettingsActivity.EXTRA_ID, extra)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun SettingsActivity.open(row: Int) {
        findViewById<View>(row).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun eachRowOpensItsScreenAndBackReturnsToTheList() {
        val hub = hub()
        Screens.save(hub.window.decorView, "settings-hub")
        // Row id to fragment tag; all pairs are checked in turn on the same hub, so back must
        // fully pop one screen before the next row is clicked.
        val screens = mapOf(R.id.lin_display to "tag_display", R.id.lin_desktop to "tag_desktop",
            R.id.lin_app_drawer to "tag_drawer", R.id.lin_iconsize to "tag_iconsize", R.id.lin_gesture to "tag_gesture",
            R.id.lin_locker to "tag_lockscreen", R.id.lin_search to "tag_search", R.id.lin_hideapps to "tag_hiddenapps",
            R.id.lin_permission to "tag_permission", R.id.lin_help to "tag_help")
        for ((row, tag) in screens) {
            hub.open(row)
            assertNotNull(tag, hub.supportFragmentManager.findFragmentByTag(tag))
            hub.onBackPressed()
            // The idle lets the back stack pop complete before the tag is looked up again.
            ShadowLooper.idleMainLooper()
            assertNull(tag, hub.supportFragmentManager.findFragmentByTag(tag))
            assertEquals(hub.getString(R.string.title_cmm_setting), hub.title)
        }
        // Activity class names are relative to the app package.
        val activities = mapOf(R.id.lin_themes to ".settings.ui.ThemesActivity", R.id.lin_about to ".settings.ui.AboutusActivity",
            R.id.lin_weather to ".weather.WeatherActivity")
        for ((row, cls) in activities) {
            hub.open(row)
            assertEquals(app.packageName + cls, shadowOf(hub).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theRowNamedByTheIntentOpensAtOnce() {
        assertNotNull(hub(R.id.lin_search).supportFragmentManager.findFragmentByTag("tag_search"))
    }

    @Test
    fun hiddenAppsAskForTheSecretFirstWhenALockIsSet() {
        // Lock mode 1 with a four-digit passcode makes the hidden-apps row ask for the passcode
        // first.
        LockSetting.get().setLockMode(1)
        LockSetting.get().setRecoveryPasscode("1234", 4)
        val hub = hub()
        hub.open(R.id.lin_hideapps)
        val ask = shadowOf(hub).nextStartedActivityForResult
        assertEquals(app.packageName + ".lock.PasscodeActivity", ask.intent.component!!.className)
        // Nothing is added while the passcode activity is pending.
        assertNull(hub.supportFragmentManager.findFragmentByTag("tag_hiddenapps"))
        // The hidden-apps screen is added only after RESULT_OK comes back from the passcode
        // activity.
        shadowOf(hub).receiveResult(ask.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        assertNotNull(hub.supportFragmentManager.findFragmentByTag("tag_hiddenapps"))
    }

    @Test
    fun theSocialAndBadgeRowsOpenTheirDialogs() {
        val hub = hub()
        hub.open(R.id.lin_social)
        // The social dialog is recognised by its like row.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.lin_fblike) != null)
        hub.open(R.id.lin_notification)
        val badge = ShadowDialog.getLatestDialog()
        // OK in the badge dialog starts an activity for result with request code 998 and dismisses
        // the dialog.
        badge.findViewById<View>(R.id.dialog_ok).performClick()
        assertEquals(998, shadowOf(hub).nextStartedActivityForResult.requestCode)
        assertTrue(!badge.isShowing)
    }
}

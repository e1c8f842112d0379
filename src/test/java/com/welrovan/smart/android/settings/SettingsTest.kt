/*
 * Runs Robolectric tests over settings behaviour: copying older shared preferences into
 * UserPreferenceProvider, gesture actions sent through LauncherAction, the licence web page and
 * avatar cropping. The pref helper reads one row back through the content resolver, so every
 * provider check goes through the provider's query path. The migration tests write the shared
 * preferences before Robolectric.setupContentProvider, because the provider reads what is already
 * stored when it is created. The other tests build real activities and inspect started intents,
 * view visibility, the loaded URL and written files.
 */
package com.welrovan.smart.android.settings

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.blur.ProfileCropActivity
import com.welrovan.smart.android.diy.ThemeHelper
import com.welrovan.smart.android.settings.db.UserPreferenceProvider
import com.welrovan.smart.android.settings.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the stored value and type of one key as a pair, or null when no row matches. The
     * cursor is closed by use, and the !! fails the test if the provider returns no cursor at all.
     */
    private fun pref(key: String): Pair<String, String>? =
        app.contentResolver.query(UserPreferenceProvider.CONTENT_URI, arrayOf("value", "type"), "pref_key=?", arrayOf(key), null)!!
            .use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }

    @Test
    fun thePreferenceProviderMigratesOnceThenAnswersAndReplacesByKey() {
        // the start's theme load stores its pack in the provider too; the migration comes after it
        ThemeHelper.get(app).ensureInitialLoadComplete()
        // A stored app version marks an earlier install. noMigrationWithoutAnEarlierVersion shows
        // that without it nothing is copied.
        app.getSharedPreferences("app_version", Context.MODE_PRIVATE).edit().putInt("version", 7).commit()
        // A boolean is expected back as "1" with type Bool and an int as its decimal text. The
        // string set comes back as one value joined by AppSettingsBase.LIST_SEPARATOR.
        app.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE).edit()
            .putBoolean("pref_lock_enable", true).putInt("pref_passcode_digit", 5)
            .putStringSet("pref_apps", linkedSetOf("a", "b")).commit()
        // Only known keys move over: the icon pack key is copied, while not_migrated must stay
        // absent.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
            .putString("pref_key__icon_pack", "com.example.pack").putString("not_migrated", "x").commit()
        // Creating the provider here is what copies the preferences written above.
        Robolectric.setupContentProvider(UserPreferenceProvider::class.java, UserPreferenceProvider.AUTHORITY)

        assertEquals("1" to "Bool", pref("pref_lock_enable"))
        assertEquals("5" to "Int", pref("pref_passcode_digit"))
        // The joined members are sorted before comparing, because the order in which the set is
        // joined is not asserted.
        assertEquals(listOf("a", "b"), pref("pref_apps")!!.first.split(AppSettingsBase.LIST_SEPARATOR).sorted())
        assertEquals("com.example.pack" to "String", pref("pref_key__icon_pack"))
        assertEquals(null, pref("not_migrated"))
        // The flag recording that migration ran is kept in the app_version preferences.
        assertTrue(app.getSharedPreferences("app_version", Context.MODE_PRIVATE).getBoolean(UserPreferenceProvider.MIGRATION_DONE_KEY, false))

        // A row with a pref_key that already exists is inserted, and the read after it expects the
        // new value in place of the migrated one.
        app.contentResolver.insert(UserPreferenceProvider.CONTENT_URI, ContentValues().apply {
            put("pref_key", "pref_passcode_digit"); put("value", "6"); put("type", "Int")
        })
        assertEquals("6" to "Int", pref("pref_passcode_digit"))
    }

    @Test
    fun noMigrationWithoutAnEarlierVersion() {
        app.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE).edit().putBoolean("pref_lock_enable", true).commit()
        // With no app_version entry, creating the provider leaves the screen-lock flag uncopied.
        Robolectric.setupContentProvider(UserPreferenceProvider::class.java, UserPreferenceProvider.AUTHORITY)
        assertEquals(null, pref("pref_lock_enable"))
    }

    @Test
    fun gestureActionsReachTheirTargets() {
        // setup() takes the launcher through create, start and resume, so its views and workspace
        // exist.
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // Each call pops the next intent the launcher started, so the checks below must follow the
        // order in which the actions run.
        val started = { shadowOf(launcher).nextStartedActivity }

        // onAction returns true when the action ran. Here the app drawer becomes visible, and back
        // hides it again.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_SHOWAPPS, launcher))
        assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.apps_view).visibility)
        launcher.onBackPressed()
        assertEquals(View.GONE, launcher.findViewById<View>(R.id.apps_view).visibility)

        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_THEME, launcher))
        assertTrue(started().component!!.className.endsWith(".settings.ui.ThemesActivity"))
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_SETTINGS, launcher))
        assertTrue(started().component!!.className.endsWith(".settings.ui.SettingsActivity"))
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_SYSTEM_SETTINGS, launcher))
        assertEquals(Settings.ACTION_SETTINGS, started().action)
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_WALLPAPER, launcher))
        assertTrue(started().component!!.className.endsWith(".WallpapersActivity"))
        // Hidden apps opens SettingsActivity with _EXTRA_RESID pointing at the lin_hideapps entry.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_HIDDEN_APPS, launcher))
        started().let {
            assertTrue(it.component!!.className.endsWith(".settings.ui.SettingsActivity"))
            assertEquals(R.id.lin_hideapps, it.getIntExtra("_EXTRA_RESID", 0))
        }

        // The menu puts the workspace in overview mode, where no gesture runs.
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_SHOWMENU, launcher))
        assertTrue(launcher.workspace.isInOverviewMode)
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_SHOWAPPS, launcher))
    }

    @Test
    fun theLicencePageShowsTheBundledFile() {
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.webview)
        // The page is loaded from the app's assets through the android_asset file URL. The next
        // line opens the same asset directly to confirm it holds the licence text.
        assertEquals("file:///android_asset/liecense.html", shadowOf(web).lastLoadedUrl)
        assertTrue(app.assets.open("liecense.html").bufferedReader().readText().contains("Licence"))
    }

    @Test
    fun theAvatarIsCroppedToASquareAndSaved() {
        val picture = File(app.cacheDir, "photo.png")
        // The 400 by 300 picture is not square, so a 256 by 256 result shows both a square crop
        // and a resize.
        picture.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture's file URI is passed as the intent data that the crop activity loads.
        val controller = Robolectric.buildActivity(ProfileCropActivity::class.java,
            Intent(app, ProfileCropActivity::class.java).setData(Uri.fromFile(picture))).setup()
        controller.get().findViewById<View>(R.id.crop_save).performClick()

        // Pressing save must end with RESULT_OK and write _avatar.png into filesDir.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        val avatar = BitmapFactory.decodeFile(File(app.filesDir, "_avatar.png").path)
        assertEquals(256, avatar.width)
        assertEquals(256, avatar.height)
    }
}

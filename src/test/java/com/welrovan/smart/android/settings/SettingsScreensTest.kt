/*
 * Drives single settings screens opened from the hub and checks where each choice is stored and
 * what reads it back. Icon size goes to AppSettings and the icon views, and the 24-hour switch to
 * the lock clock. Hidden and search-excluded apps reach the app model and the search provider, and
 * lock types go to LockSetting. Permissions, search engines, report switches and language are
 * covered too. open builds a fresh hub each time and returns the last fragment after a row click;
 * settle follows each action because screens do work on the app's IO executor and post results
 * back to the main looper.
 */
package com.welrovan.smart.android.settings

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.core.LanguageSetting
import com.welrovan.smart.android.BubbleTextView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherAppState
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.PagedViewIcon
import com.welrovan.smart.android.R
import com.welrovan.smart.android.applock.LockAccessibilityService
import com.welrovan.smart.android.booster.DigitalClockView
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.news.utils.getLang
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.search.provider.AppProvider
import com.welrovan.smart.android.search.provider.SearchProvider
import com.welrovan.smart.android.search.result.SearchResult
import com.welrovan.smart.android.settings.ui.SettingsActivity
import com.xw.repo.BubbleSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by every open, so a second open in one test replaces the hub that top and
     * shadowOf(hub) use.
     */
    private lateinit var hub: SettingsActivity

    /** Starts the hub and taps one of its rows; returns the screen it added. */
    private fun open(row: Int): Fragment {
        hub = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        hub.findViewById<View>(row).performClick()
        settle()
        // The last fragment is taken as the screen the click added, which holds only if the click
        // added one.
        return hub.supportFragmentManager.fragments.last()
    }

    /** Lets the app's io thread and the main looper run until both are idle. */
    private fun settle() = repeat(3) {
        // Queues a marker task on the IO executor and waits up to 5 s for it, then drains the main
        // looper; three rounds cover work that passes between the two threads more than once.
        val done = CountDownLatch(1)
        AppExecutors.executeOnIoThread { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
    }

    private fun Fragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        settle()
    }

    private fun Fragment.cells(): List<View> {
        val grid = requireView().findViewById<RecyclerView>(R.id.app_grid)
        // Only the grid's attached children, so labels and cell see the laid-out cells rather than
        // every adapter item.
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    /**
     * A cell without a name view maps to the string "null".
     */
    private fun Fragment.labels() = cells().map { it.findViewById<TextView>(R.id.TVappName)?.text.toString() }

    /**
     * first throws NoSuchElementException when no laid-out cell carries the label.
     */
    private fun Fragment.cell(label: String) = cells().first { it.findViewById<TextView>(R.id.TVappName)?.text == label }

    private fun top() = hub.supportFragmentManager.fragments.last()

    private fun choose(item: Int) {
        // Clicks an item of the latest alert dialog, then settles.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        settle()
    }

    private fun installApp(label: String): ComponentName {
        // E.g. "Calculator" gives package com.example.calculator with activity
        // com.example.calculator.Main; the installed package and the launcher filter are what let
        // the app model and the pickers list it.
        val pkg = "com.example." + label.lowercase()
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
    fun iconSizeIsKeptFromSeventyToOneHundredTwentyFivePercentAndSizesTheIcons() {
        val screen = open(R.id.lin_iconsize)
        val bar = screen.requireView().findViewById<BubbleSeekBar>(R.id.seek_icon_size)
        val density = app.resources.displayMetrics.density
        // Progress is a percentage, so 110 gives a modifier of 1.10, and setting a size marks the
        // Launcher for restart.
        bar.setProgress(110f)
        assertEquals(1.10f, AppSettings.get().iconSizeModifier, 0.001f)
        assertTrue(Launcher.mShouldRestart)
        val preview = screen.requireView().findViewById<PagedViewIcon>(R.id.icon1).compoundDrawables[1]
        // The preview rounds 48 dp to whole pixels first and then scales with integer math, e.g.
        // at density 1.0: 48 * 110 / 100 = 52.
        assertEquals(Math.round(48 * density) * 110 / 100, preview.bounds.width())
        val icon = BubbleTextView(hub).apply { setIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) }
        // A new icon truncates 48 * density * 1.10, e.g. 52.8 becomes 52 at density 1.0.
        assertEquals((48 * density * 1.10f).toInt(), icon.compoundDrawables[1].bounds.width())
        // Values outside 70 to 125 are clamped: 200 gives 1.25 and 10 gives 0.70.
        bar.setProgress(200f)
        assertEquals(1.25f, AppSettings.get().iconSizeModifier, 0.001f)
        bar.setProgress(10f)
        assertEquals(0.70f, AppSettings.get().iconSizeModifier, 0.001f)
    }

    @Test
    fun theDisplaySwitchGivesTheLockClockTwentyFourHours() {
        // The system setting starts at 12-hour, so only the checkbox can bring the 24-hour format.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        open(R.id.lin_display).requireView().findViewById<CheckBox>(R.id.setting_check).isChecked = true
        val zone = TimeZone.getDefault()
        // a zone where it is 13:xx now, where a 12-hour clock says 1:xx
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // (24 - utc) % 24 - 11 puts the local hour at 13, e.g. utc 10 gives GMT+3 and utc 0 gives
        // GMT-11. An hour rolling over before the clock reads gives 14, which the regex also
        // accepts.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format((24 - utc) % 24 - 11)))
        try {
            assertTrue(DigitalClockView(hub).apply { setCurrentTime(false) }.text.matches(Regex("1[34]:\\d{2}")))
        } finally {
            // The default zone is process-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun appsPickedToHideLeaveTheAppList() {
        val calculator = installApp("Calculator")
        installApp("Notes")
        // btn_hide on the hidden-apps screen opens the picker; tapping Calculator and then
        // btn_hide stores its flattened component name.
        open(R.id.lin_hideapps).click(R.id.btn_hide)
        val picker = top()
        picker.cell("Calculator").performClick()
        picker.click(R.id.btn_hide)
        assertEquals(listOf(calculator.flattenToString()), AppSettings.get().hiddenAppsList)
        assertTrue(Launcher.mShouldRestart)
        // loadAllApps leaves the hidden app out and keeps the others.
        val titles = LauncherAppState.getInstance(app).model.loadAllApps().map { it.title.toString() }
        assertTrue(titles.contains("Notes"))
        assertFalse(titles.contains("Calculator"))
    }

    @Test
    fun hideTappedWhileTheAppsLoadKeepsTheHiddenApps() {
        val calculator = installApp("Calculator")
        AppSettings.get().hiddenAppsList = arrayListOf(calculator.flattenToString())
        val hidden = open(R.id.lin_hideapps)
        val gate = CountDownLatch(1)
        // The task blocks the IO executor, so the picker opened next cannot finish loading while
        // btn_hide is tried.
        AppExecutors.executeOnIoThread { gate.await() }
        hidden.requireView().findViewById<View>(R.id.btn_hide).performClick()
        ShadowLooper.idleMainLooper()
        // The button is clicked only if it is enabled while the apps are still loading.
        top().requireView().findViewById<View>(R.id.btn_hide).run { if (isEnabled) performClick() }
        gate.countDown()
        settle()
        // After the gate opens, the stored list must still hold Calculator, whether or not the
        // click went through.
        assertEquals(listOf(calculator.flattenToString()), AppSettings.get().hiddenAppsList)
    }

    @Test
    fun theHiddenAppsScreenListsTheHiddenAppsAndStartsThem() {
        val calculator = installApp("Calculator")
        installApp("Notes")
        AppSettings.get().hiddenAppsList = arrayListOf(calculator.flattenToString())
        val screen = open(R.id.lin_hideapps)
        // The screen lists only the hidden apps, and tapping one starts that component.
        assertEquals(listOf("Calculator"), screen.labels())
        screen.cell("Calculator").performClick()
        assertEquals(calculator, shadowOf(hub).nextStartedActivity.component)
    }

    @Test
    fun appsExcludedFromSearchAreNotFoundAndTheResetBringsThemBack() {
        val calculator = installApp("Calculator")
        val notes = installApp("Notes")
        AppSettings.get().hiddenAppsList = arrayListOf(notes.flattenToString())
        open(R.id.lin_search).click(R.id.lin_search_showhistory_excludeapps)
        val picker = top()
        // The picker changes the hub title.
        assertEquals(hub.getString(R.string.search_title_excludeapps), hub.title)
        // An app already hidden is left out of the exclude picker.
        assertFalse(picker.labels().contains("Notes"))
        assertTrue(picker.labels().contains("Calculator"))
        picker.cell("Calculator").performClick()
        picker.click(R.id.btn_hide)
        assertEquals(listOf(calculator.flattenToString()), SearchSettings.get().excludeAppInSearch())

        val provider = AppProvider(app)
        // A new provider is reloaded and polled until loaded, so its results reflect the stored
        // exclusion.
        provider.reload()
        while (!provider.isLoaded) { Thread.sleep(5); ShadowLooper.idleMainLooper() }
        assertTrue(provider.getResults("Calculator").isEmpty())

        top().click(R.id.lin_search_showhistory_excludeapps_reset)
        // Reset asks for confirmation; after the positive button the list is empty, and the same
        // provider again finds Calculator without another reload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(SearchSettings.get().excludeAppInSearch().isEmpty())
        assertEquals(1, provider.getResults("Calculator").size)
    }

    @Test
    fun theHiddenAppsLockTypeIsChosenAndKeptInTheLockMode() {
        open(R.id.lin_hideapps)
        // The lock menu item opens the lock settings screen, which shows the four-digit length at
        // first.
        shadowOf(hub).clickMenuItem(R.id.lock)
        settle()
        val lock = top()
        assertEquals("4 digits", lock.requireView().findViewById<TextView>(R.id.tvsub_lock_passcode_length).text.toString())
        lock.click(R.id.lin_lock_security_type)
        // Item 1 of the lock type dialog asks for a new passcode but leaves lockMode at 0 until
        // the result comes back.
        choose(1)
        val create = shadowOf(hub).nextStartedActivityForResult
        assertTrue(create.intent.component!!.className.endsWith(".lock.PasscodeActivity"))
        assertEquals(0, LockSetting.get().lockMode)
        // The passcode is stored here because the passcode activity does not run; RESULT_OK with
        // length 4 then sets lockMode 1 and appLockMode MODE_PASSCODE.
        LockSetting.get().setRecoveryPasscode("1234", 4)
        shadowOf(hub).receiveResult(create.intent, Activity.RESULT_OK, Intent().putExtra("length", 4))
        settle()
        assertEquals(1, LockSetting.get().lockMode)
        assertEquals(LockSetting.MODE_PASSCODE, LockSetting.get().appLockMode)
        // The sub text shows entry 1 of lock_type, and the passcode row becomes visible.
        assertEquals(app.resources.getStringArray(R.array.lock_type)[1],
            lock.requireView().findViewById<TextView>(R.id.tvsub_lock_security_type).text)
        assertEquals(View.VISIBLE, lock.requireView().findViewById<View>(R.id.lin_lock_passcode).visibility)
    }

    @Test
    fun theLockScreenTurnsOnOnlyOnceEachPermissionOfItsChainIsGiven() {
        val screen = open(R.id.lin_locker)
        val enable = screen.requireView().findViewById<CheckBox>(R.id.cb__lock_enable)
        assertEquals("4 digits", screen.requireView().findViewById<TextView>(R.id.tvsub_lock_passcode_length).text.toString())
        // The first click only shows an explanation dialog; its positive button asks for
        // READ_PHONE_STATE.
        screen.click(R.id.lin_lock_enable)
        assertFalse(enable.isChecked)
        assertFalse(LockSetting.get().isLockScreenEnable)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        val asked = shadowOf(hub).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_PHONE_STATE))

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // intArrayOf(0) is PERMISSION_GRANTED; Robolectric does not answer the request itself, so
        // the result is delivered by hand.
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        settle()
        // Phone state alone does not enable the lock; the accessibility dialog comes next, and its
        // check and OK start a settings activity for result.
        assertFalse(LockSetting.get().isLockScreenEnable)
        val accessibility = ShadowDialog.getLatestDialog()
        accessibility.findViewById<View>(R.id.lin_check_yes).performClick()
        accessibility.findViewById<View>(R.id.dialog_ok).performClick()
        val settings = shadowOf(hub).nextStartedActivityForResult

        // The accessibility service and the notification listener are both marked enabled in
        // secure settings before the result returns; the checkbox, the setting and the enable
        // broadcast then follow.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, LockAccessibilityService::class.java).flattenToString())
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NLService::class.java).flattenToString())
        shadowOf(hub).receiveResult(settings.intent, Activity.RESULT_OK, null)
        settle()
        assertTrue(enable.isChecked)
        assertTrue(LockSetting.get().isLockScreenEnable)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.welrovan.smart.android.ScreenRecieverService.ENABLE" })
    }

    @Test
    fun thePermissionListShowsWhatIsGrantedAndAsksForWhatIsMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val screen = open(R.id.lin_permission)
        val rows = screen.requireView().findViewById<LinearLayout>(R.id.lin_main)
        fun granted(row: Int) = shadowOf(rows.getChildAt(row).findViewById<ImageView>(R.id.image_check).drawable)
            .createdFromResId == R.drawable.ic_settings_allowed
        // With phone state granted, row 0 shows the allowed icon and row 1 does not.
        assertTrue(granted(0))
        assertFalse(granted(1))
        rows.getChildAt(1).findViewById<View>(R.id.lin_click).performClick()
        val asked = shadowOf(hub).lastRequestedPermission
        // Row 1 asks for fine location and nothing else.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        // The icon turns to allowed right after the result, without a settle.
        assertTrue(granted(1))
    }

    @Test
    fun searchEnginesAndProvidersAreKeptWhereTheSearchReadsThem() {
        val screen = open(R.id.lin_search)
        // Results carry one entry per enabled engine, two by default.
        assertEquals(listOf("CMM Search", "Google"), SearchProvider().getResults("cats").map { (it as SearchResult).engine })
        screen.click(R.id.lin_search_search_name)
        choose(1)
        // Two item clicks in the engine dialog change the second engine, and the first entry
        // stays.
        choose(3)
        assertEquals(listOf("CMM Search", "Bing"), SearchProvider().getResults("cats").map { (it as SearchResult).engine })
        screen.click(R.id.lin_search_search_provider)
        // Item 0 of the provider dialog switches the app provider off.
        choose(0)
        assertFalse(SearchSettings.get().getDefaultPreferences().getBoolean("enable-app", true))
    }

    @Test
    fun helpOpensTheFaqKeepsTheReportSwitchesAndChangesTheLanguage() {
        val help = open(R.id.lin_help)
        help.click(R.id.lin_faq)
        // The FAQ is opened with its address in the news_url extra.
        assertEquals("https://launcher-help.example/faq/", shadowOf(hub).nextStartedActivity.getStringExtra("news_url"))
        help.click(R.id.lin_analytics)
        help.click(R.id.lin_send_report)
        // Each click turns its switch off, both in LauncherApplication's flags and in AppSettings.
        assertFalse(LauncherApplication.LAUNCHER_SEND_STATS || LauncherApplication.LAUNCHER_SEND_CRASH)
        assertFalse(AppSettings.get().analytics || AppSettings.get().crash)
        // A fresh hub shows the report box unchecked, so the value is read back from storage.
        assertFalse(open(R.id.lin_help).requireView().findViewById<CheckBox>(R.id.cb__send_report).isChecked)

        // top() now refers to the help screen in the hub built by the open just above.
        top().click(R.id.lin_lang)
        // Item 3 of the language dialog is French here; LanguageSetting and getLang both return
        // fr.
        choose(3)
        assertEquals(Locale("fr").language, LanguageSetting.getLanguage(app)!!.language)
        assertEquals("fr", app.getLang()) // the news feed follows the app language
        val again = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        again.findViewById<View>(R.id.lin_help).performClick()
        ShadowLooper.idleMainLooper()
        // A new hub shows the chosen language by its own name.
        assertEquals("Français", again.findViewById<TextView>(R.id.txt_setting_language).text)
    }
}

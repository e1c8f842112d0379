/*
 * Robolectric tests for the launcher's core helpers: fuzzy theme search, default-home and package
 * checks, country and trends lookups, config and consent storage, screen sizes, icon scaling,
 * theme pack queueing, settings observation and the notification badge feed. Most tests call a
 * helper directly and check its return value or the shared preferences it writes. Network tests
 * start StandInServer, or point ServerConfig.PROPERTY at an unreachable address to force failure.
 * Asynchronous results are collected in local variables and polled with waitFor, which keeps
 * idling the main looper so that callbacks posted there can run.
 */
package com.welrovan.smart.android.core

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import com.akexorcist.localizationactivity.core.LocalizationUtility
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.config.HomeUtils
import com.welrovan.smart.android.config.MyAppFilter
import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.core.utils.FolderDb
import com.welrovan.smart.android.core.utils.FuzzyScore
import com.welrovan.smart.android.core.utils.LocalThemeManager
import com.welrovan.smart.android.core.utils.StringNormalizer
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.news.trends.ApiCallback
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import com.welrovan.smart.android.news.trends.TrendsCallback
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.utils.AppOpenManager
import com.welrovan.smart.android.utils.ConsentHelper
import com.welrovan.smart.android.utils.IconNormalizer
import com.welrovan.smart.android.utils.NotificationData
import com.welrovan.smart.android.utils.NotificationsChangedListener
import com.welrovan.smart.android.utils.SettingsObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowPackageManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set only by tests that need the local HTTP server; tearDown stops it, so a test that stops
     * it early sets it back to null.
     */
    private var server: StandInServer? = null

    @Before
    fun setUp() {
        // Clears the in-memory country cached by an earlier test, so each lookup starts without a
        // known country.
        TrendsApiFactory.countryCode = null
    }

    @After
    fun tearDown() {
        server?.stop()
        // Drops any server address a test redirected, so a failing-network setup cannot leak into
        // the next test.
        System.clearProperty(ServerConfig.PROPERTY)
    }

    /** Runs the main looper until the condition holds (work on other threads may post to it). */
    private fun waitFor(condition: () -> Boolean) {
        // Ten-second deadline; after it the final assertion fails with "timed out" rather than
        // hanging the run.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Idling runs whatever background work has posted to the main thread, such as API
            // callbacks; without it those callbacks would never fire under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    // ---- fuzzy search (theme store search) ----

    private fun score(pattern: String, text: String, detailed: Boolean = false): FuzzyScore.MatchInfo =
        FuzzyScore(StringNormalizer.normalizeWithResult(pattern, false).codePoints, detailed)
            .match(StringNormalizer.normalizeWithResult(text, false).codePoints)

    /**
     * Both strings go through the same normalization as real searches, so case and accents should
     * not change a result.
     */
    @Test
    fun fuzzyMatchNeedsThePatternInOrderAndRanksStartsAndRunsFirst() {
        // No letters of the pattern appear in order, so there is no match at all.
        assertFalse(score("xyz", "Calculator").match)
        // "lac" has the right letters but out of order, and "calculators" is longer than the text;
        // neither may match.
        assertFalse(score("lac", "Calculator").match || score("calculators", "Calculator").match)
        // Four placements of "cal": at the text start, at a later word start, inside a word, and
        // spread over several words.
        val start = score("cal", "Calculator")
        val wordStart = score("cal", "Pocket Calendar")
        val inside = score("cal", "Vocal")
        val scattered = score("cal", "Cable radio tools")
        assertTrue(start.match && wordStart.match && inside.match && scattered.match)
        // Ranking rule: a match at the very start beats one at a word start, which beats one in
        // the middle of a word.
        assertTrue(start.score > wordStart.score)
        assertTrue(wordStart.score > inside.score)
        // A scattered match still counts as a match with a positive score, even though it ranks
        // last.
        assertTrue(inside.score > 0 && scattered.score > 0)
        // Case is folded before matching, so "CAL" against "calendar" scores exactly the same as
        // "cal" against "Calendar".
        assertTrue(score("CAL", "calendar").score == score("cal", "Calendar").score)
    }

    @Test
    fun fuzzyMatchPrefersWordStartsAndMapsRangesBackToTheText() {
        // "dt" is best placed on the word starts of "Dark Theme", not on "d" and "t" elsewhere.
        val m = score("dt", "Dark Theme", detailed = true)
        // Ranges are half-open code-point pairs: "D" at [0,1) and "T" at [5,6), both at word
        // starts.
        assertEquals(listOf(Pair<Int?, Int?>(0, 1), Pair<Int?, Int?>(5, 6)), m.matchedSequences)
        // The accent of "é" is a separate char in the text but not in the normalized code points.
        val text = "E\u0301tude Theme"
        val normalized = StringNormalizer.normalizeWithResult(text, false)
        // Normalizing drops the combining mark, so the code points read "Etude Theme", one shorter
        // than the text.
        assertEquals("Etude Theme", String(normalized.codePoints, 0, normalized.codePoints.size))
        val r = score("tud", text, detailed = true)
        // "tud" sits at code points 1 to 4 of the normalized "Etude".
        assertEquals(listOf(Pair<Int?, Int?>(1, 4)), r.matchedSequences)
        // mapPosition converts a normalized index back to a text index: 1 becomes 2 and 4 becomes
        // 5, because of the extra accent char, so text.substring(2, 5) is "tud".
        assertEquals("tud", text.substring(normalized.mapPosition(1), normalized.mapPosition(4)))
        // The end index maps to the text's full length, so a match ending at the last code point
        // still maps to a valid substring end.
        assertEquals(text.length, normalized.mapPosition(normalized.codePoints.size))
        // A precomposed "é" in the text also matches a plain "e" in the pattern.
        assertTrue(score("cafe", "Café Noir").match)
    }

    // ---- default home and installed packages ----

    private fun addHome(component: ComponentName) {
        // The app's own package is already known to the package manager; only foreign homes need a
        // package installed first.
        val pm = shadowOf(context.packageManager)
        if (component.packageName != context.packageName) {
            pm.installPackage(PackageInfo().apply { packageName = component.packageName })
        }
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, homeFilter())
    }

    /**
     * MAIN with HOME and DEFAULT is the filter a launcher declares and the one preferred-activity
     * entries are keyed on.
     */
    private fun homeFilter() = IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        addCategory(Intent.CATEGORY_DEFAULT)
    }

    @Test
    fun defaultHomeIsSetOnlyWhenTheHomeIntentResolvesToThisApp() {
        val own = ComponentName(context, "com.welrovan.smart.android.TestHome")
        val other = ComponentName("com.other.home", "com.other.home.Home")
        addHome(own)
        addHome(other)
        // Two homes and no choice made: the system would ask, so this app is not the default.
        assertFalse(HomeUtils.isDefaultSet(context))
        // The user picked the other home as preferred, so this app is still not the default.
        context.packageManager.addPreferredActivity(homeFilter(), 0, arrayOf(own, other), other)
        assertFalse(HomeUtils.isDefaultSet(context))
        // Clears the other package's preference first so that it no longer competes with the new
        // one for this app.
        context.packageManager.clearPackagePreferredActivities(other.packageName)
        context.packageManager.addPreferredActivity(homeFilter(), 0, arrayOf(own, other), own)
        // Once this app's component is the preferred home, the home intent resolves to it and
        // isDefaultSet is true.
        assertTrue(HomeUtils.isDefaultSet(context))
    }

    @Test
    fun packageIsInstalledOnlyWhenThePackageManagerKnowsIt() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        assertTrue(Utilities.isPackageInstalled(context, "com.facebook.katana"))
        // The app's own package is registered by Robolectric, so it counts as installed with no
        // installPackage call.
        assertTrue(Utilities.isPackageInstalled(context, context.packageName))
        assertFalse(Utilities.isPackageInstalled(context, "com.whatsapp"))
        assertFalse(Utilities.isPackageInstalled(context, ""))
    }

    @Test
    fun drawerAndHiddenAppListsLeaveOutThisAppButItsThemesScreen() {
        // The filter decides which components are listed; this app's own components are hidden
        // except its themes screen.
        val filter = MyAppFilter()
        assertTrue(filter.shouldShowApp(ComponentName(context, "com.welrovan.smart.android.settings.ui.ThemesActivity")))
        assertFalse(filter.shouldShowApp(ComponentName(context, "com.welrovan.smart.android.Launcher")))
        assertTrue(filter.shouldShowApp(ComponentName("com.other.app", "com.other.app.Main")))
    }

    // ---- country, location and trends ----

    @Test
    fun countryLookupThroughTheGeoServiceIsKeptForTheOtherAreas() {
        // Starts the local server that answers the geo and trends requests.
        server = StandInServer.start()
        var answer: Pair<Boolean, String>? = null
        // loadCountry works asynchronously and reports through the callback, so the result is
        // polled below.
        TrendsApiFactory.loadCountry(context, object : ApiCallback {
            override fun onDone(success: Boolean, countryCode: String) {
                answer = Pair(success, countryCode)
            }
        })
        waitFor { answer != null }
        assertEquals(Pair(true, "DE"), answer)
        val prefs = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        assertEquals("DE", prefs.getString("countryCode", null))
        // The stored country flag for the other areas is written alongside the code; a German
        // answer leaves it false.
        assertFalse(prefs.getBoolean("isIndia", true))
        // With the in-memory value cleared, getCountryCode has to read back what loadCountry
        // stored.
        TrendsApiFactory.countryCode = null
        assertEquals("DE", getCountryCode(context))
        // The city and coordinates come from the same stored geo answer, not from a second
        // request.
        val loc = TrendsApiFactory.getUserLocalInfo(context, prefs, false)!!
        assertEquals("Berlin", loc.city)
        assertEquals(52.52f, loc.lat, 0.01f)
    }

    @Test
    fun trendsOfTheUserCountryReachTheCallerOnTheMainThread() {
        server = StandInServer.start()
        var trends: List<String>? = null
        var onMain = false
        TrendsApiFactory.loadTrends(context, object : TrendsCallback {
            override fun onSuccess(trends2: MutableList<String>) {
                // Records whether the callback ran on the main looper; UI code may touch views
                // directly from onSuccess.
                onMain = Looper.myLooper() == Looper.getMainLooper()
                trends2.shuffle()
                trends = trends2
            }

            override fun onError(msg: String) {
                trends = emptyList()
            }
        })
        waitFor { trends != null }
        assertTrue(onMain)
        // The test expects six trend entries from the server's answer for the stored country.
        assertEquals(6, trends!!.size)
        assertTrue("Bundesliga" in trends!!)
    }

    @Test
    fun withoutTheGeoServiceTheLookupFailsAndTrendsReportNoCountry() {
        // Points the app at a loopback address the test expects to refuse connections, so every
        // request fails.
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:1/")
        var answer: Pair<Boolean, String>? = null
        TrendsApiFactory.loadCountry(context, object : ApiCallback {
            override fun onDone(success: Boolean, countryCode: String) {
                answer = Pair(success, countryCode)
            }
        })
        waitFor { answer != null }
        assertFalse(answer!!.first)
        // A failed lookup stores no country, so the getter returns null instead of an old value.
        assertNull(getCountryCode(context))
        var error: String? = null
        TrendsApiFactory.loadTrends(context, object : TrendsCallback {
            override fun onSuccess(trends: MutableList<String>) {
                error = "unexpected"
            }

            override fun onError(msg: String) {
                error = msg
            }
        })
        waitFor { error != null }
        // Without a country, loadTrends stops early and reports "No Country" through onError.
        assertEquals("No Country", error)
    }

    @Test
    fun analyticsEventsAreKeptOnlyWhileTheUserAllowsStatistics() {
        // The stats flag is global, so its value is saved here and put back in the finally block
        // for the other tests.
        val allowed = LauncherApplication.LAUNCHER_SEND_STATS
        try {
            LauncherApplication.LAUNCHER_SEND_STATS = false
            // Logged while statistics are off, so this event must not reach the log.
            Crash.logEventTheme("PushNotification", "Test", "off")
            LauncherApplication.LAUNCHER_SEND_STATS = true
            Crash.logScreenView(Crash.Screens.ThemeModeDark, "DyDownloads", CoreTest::class.java)
            // ShadowLog keeps every Log call; only entries under the "Analytics" tag are counted.
            val logged = ShadowLog.getLogsForTag("Analytics").map { it.msg }
            // Exactly one entry means the event sent while statistics were off was dropped rather
            // than queued.
            assertEquals(1, logged.size)
            assertTrue(logged[0].contains("ThemeModeDark"))
        } finally {
            LauncherApplication.LAUNCHER_SEND_STATS = allowed
        }
    }

    // ---- app config, consent and app-open ad ----

    @Test
    fun appConfigLoadGivesTheNewsFeedPartAndKeepsTheRest() {
        server = StandInServer.start()
        // loadAppConfig runs synchronously and returns only the news feed part of the fetched
        // config.
        val feed = BannerHelper.loadAppConfig(context)
        assertNotNull(feed)
        val prefs = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        // The load time is stored, so other code can tell when the config was last fetched.
        assertTrue(prefs.getLong("appConfigLoadTime", 0) > 0)
        assertNotNull(prefs.getString("news_feed_settings", null))
        server!!.stop()
        // Cleared so tearDown does not stop the server a second time.
        server = null
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:1/")
        // When the fetch fails, the call returns null rather than a cached feed.
        assertNull(BannerHelper.loadAppConfig(context))
    }

    @Test
    fun consentOutcomeIsStoredWhereTheFeedRequestsReadIt() {
        // IABTCF_gdprApplies is the standard key a consent platform writes to default preferences;
        // 1 means GDPR applies.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", 1).commit()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var canRequestAds: Boolean? = null
        // The callback reports whether ads may be requested once the consent flow has settled.
        ConsentHelper.initConsentForm(activity) { canRequestAds = it }
        waitFor { canRequestAds != null }
        assertTrue(canRequestAds!!)
        val consent = context.getSharedPreferences("consent_info", Context.MODE_PRIVATE)
        // The outcome is copied into the "consent_info" preferences, which the feed requests read.
        assertTrue(consent.getBoolean("gdprApplies", false))
        assertEquals("TRUE_CONSENT", consent.getString("KEY_EXISTS", null))
    }

    @Test
    fun withoutAnAppOpenAdTheScreenHearsOnlyThatNoneShowed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = ArrayList<String>()
        val manager = AppOpenManager(activity.application)
        // Starts a load that cannot produce an ad here; idling lets any failure callback run
        // before showing is attempted.
        manager.loadAd()
        shadowOf(Looper.getMainLooper()).idle()
        manager.showAdIfAvailable(object : AppOpenManager.OnAdDismissListener {
            override fun onAdDismissed() {
                heard.add("dismissed")
            }

            override fun adShowed(showed: Boolean) {
                heard.add("showed=$showed")
            }

            override fun getActivity(): Activity = activity
        })
        shadowOf(Looper.getMainLooper()).idle()
        // With no ad loaded, the listener hears only adShowed(false) and never onAdDismissed.
        assertEquals(listOf("showed=false"), heard)
    }

    @Test
    fun hiddenKeysPassOnAsGivenWithNoDecoder() {
        assertEquals("", FolderDb.getKey(context, LocalizationUtility.printLogTag2()))
        // getAPI returns the given string unchanged.
        assertEquals("key-as-given", FolderDb.getAPI(context, "key-as-given"))
    }

    // ---- screen sizes and icons ----

    @Test
    fun dipAndTabletFollowTheScreenDensityAndSmallestWidth() {
        // At mdpi the density is 1, so 10 dp is 10 px; a smallest width of 360 dp is not a tablet.
        RuntimeEnvironment.setQualifiers("sw360dp-mdpi")
        assertEquals(10, dip2px(context, 10f))
        assertFalse(isTablet(context))
        // At xhdpi the density is 2, so 10 dp becomes 20 px; 600 dp smallest width counts as a
        // tablet.
        RuntimeEnvironment.setQualifiers("sw600dp-xhdpi")
        assertEquals(20, context.dip2px(10f))
        assertTrue(context.isTablet && context.isTablet())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun iconsAreScaledByTheirVisiblePartNeverEnlarged() {
        // Sets the normalizer's icon size to 100 px, which is the width of every created bitmap
        // below.
        IconNormalizer.initNormalizer(context, 100)
        // A full-bleed icon shrinks to leave a margin; one with a wide margin keeps its size.
        val full = Utilities.createIconBitmap(ColorDrawable(Color.RED), context)
        assertEquals(100, full.width)
        // A transparent pixel near the corner shows the full-bleed icon was shrunk to leave a
        // margin.
        assertEquals(0, Color.alpha(full.getPixel(1, 1)))
        assertEquals(Color.RED, full.getPixel(6, 6))
        // A 25 px inset on every side leaves a visible area of 25 to 75, already inside the
        // margin, so it is not scaled.
        val inset = Utilities.createIconBitmap(InsetDrawable(ColorDrawable(Color.RED), 25), context)
        assertEquals(0, Color.alpha(inset.getPixel(20, 20)))
        // Red begins at 26, just past the 25 px inset, confirming the inset icon was drawn at its
        // original size.
        assertEquals(Color.RED, inset.getPixel(26, 26))
    }

    // ---- installed theme packs ----

    private fun installPack(pkg: String, time: Long, themeJson: Boolean) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            // Install and update times are both set to the given time, which decides whether a
            // pack counts as recent.
            packageName = pkg; firstInstallTime = time; lastUpdateTime = time
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        // A package without theme.json is an ordinary app, not a theme pack, and gets no
        // resources.
        if (!themeJson) return
        // The pack's own apk holds only its assets/theme.json.
        val apk = File(context.cacheDir, "$pkg.apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/theme.json"))
            it.write("""{"name":"$pkg"}""".toByteArray())
        }
        // AssetManager has no public constructor or addAssetPath, so reflection builds one that
        // reads this zip.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Registers these Resources for the package, so getResourcesForApplication returns them
        // and theme.json can be read.
        ShadowPackageManager.resources[pkg] = Resources(assets, context.resources.displayMetrics, context.resources.configuration)
    }

    @Test
    fun onlyAThemePackInstalledInTheLastMinutesWaitsToBeApplied() {
        val now = System.currentTimeMillis()
        // Installed an hour ago: a real theme pack, but too old to be queued.
        installPack("com.example.theme.old", now - 60 * 60_000L, true)
        installPack("com.example.game", now, false)
        // Neither the old pack nor a recent non-theme app is queued.
        assertNull(ThemeUtils.get().getQueuePackageCompat(context))
        // Installed one minute ago, so it falls inside the window and is the package waiting to be
        // applied.
        installPack("com.example.theme.new", now - 60_000L, true)
        assertTrue(LocalThemeManager.isPackageCMMTheme(context, "com.example.theme.new"))
        assertEquals("com.example.theme.new", ThemeUtils.get().getQueuePackageCompat(context))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A pack without a preview drawable shows its app icon.
        val icon = ColorDrawable(Color.BLUE)
        shadowOf(context.packageManager).setApplicationIcon("com.example.theme.new", icon)
        assertEquals(icon, LocalThemeManager.getInstalledThumb(activity, "com.example.theme.new"))
        // An unknown package yields null rather than a placeholder drawable.
        assertNull(LocalThemeManager.getInstalledThumb(activity, "com.example.missing"))
    }

    // ---- system settings and the badge feed ----

    @Test
    fun settingObserverTellsTheSettingAtOnceAndOnEachChangeUntilUnregistered() {
        val resolver = context.contentResolver
        val heard = ArrayList<Boolean>()
        val observer = object : SettingsObserver.Secure(resolver) {
            override fun onSettingChanged(keySettingEnabled: Boolean) {
                heard.add(keySettingEnabled)
            }
        }
        // Writes the setting, notifies its URI as the system would, and idles so the observer's
        // onChange runs before the next assertion.
        fun change(key: String, value: String) {
            Settings.Secure.putString(resolver, key, value)
            resolver.notifyChange(Settings.Secure.getUriFor(key), null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        Settings.Secure.putInt(resolver, "notification_badging", 1)
        // The first key is the one reported; the second only triggers a report when it changes.
        observer.register("notification_badging", "enabled_notification_listeners")
        // Registering reports the current value at once: badging is 1, so true.
        assertEquals(listOf(true), heard)
        change("notification_badging", "0")
        assertEquals(false, heard.last())
        // A change of the dependent setting reports the key setting again.
        change("enabled_notification_listeners", "com.other/.Listener")
        assertEquals(false, heard.last())
        observer.unregister()
        // The count is taken after unregistering; a later change must not add to it.
        val count = heard.size
        change("notification_badging", "1")
        assertEquals(count, heard.size)
        // A list setting (the enabled services) is on when it names any.
        observer.register("enabled_notification_listeners")
        assertEquals(true, heard.last())
        change("enabled_notification_listeners", "")
        assertEquals(false, heard.last())
        observer.unregister()
    }

    @Test
    fun badgeFeedTellsEachPackageItsNotificationsAndAnEmptyOneAsRemoved() {
        // create() runs the service's onCreate; the shadow then supplies active notifications for
        // it to read.
        val controller = Robolectric.buildService(NLService::class.java).create()
        val nl = controller.get()
        val shadow = Shadow.extract<ShadowNotificationListenerService>(nl)
        val note = android.app.Notification()
        // Two notifications for one package and one for another, so the full refresh should name
        // both packages.
        shadow.addActiveNotification("com.example.chat", 1, note)
        shadow.addActiveNotification("com.example.chat", 2, note)
        shadow.addActiveNotification("com.example.mail", 3, note)
        val heard = ArrayList<String>()
        try {
            // Connecting before a listener is set must not lose the notifications; the refresh is
            // expected once one is attached.
            nl.onListenerConnected()
            NLService.setNotificationsChangedListener(object : NotificationsChangedListener {
                override fun onNotificationPosted(packageName: String, data: NotificationData, shouldBeFilteredOut: Boolean) {
                    heard.add("posted $packageName")
                }

                override fun onNotificationRemoved(packageName: String, data: NotificationData) {
                    heard.add("removed $packageName")
                }

                override fun onNotificationFullRefresh(activeNotifications: List<NotificationData>) {
                    heard.add("all " + activeNotifications.map { it.packageName }.sorted())
                }
            })
            // A package with active notifications is reported as posted.
            NLService.updateNotificationBadge("com.example.chat")
            // A package with no active notifications is reported as removed, which is the last
            // event waited on.
            NLService.updateNotificationBadge("com.example.none")
            waitFor { "removed com.example.none" in heard }
            assertTrue("all [com.example.chat, com.example.mail]" in heard)
            assertTrue("posted com.example.chat" in heard)
            // The second package appears only in the full refresh, never in a per-package update.
            assertFalse(heard.any { it.endsWith("com.example.mail") })
        } finally {
            // The listener is held statically, so it is removed even when an assertion fails,
            // keeping it out of later tests.
            NLService.removeNotificationsChangedListener()
            nl.onListenerDisconnected()
            controller.destroy()
        }
    }
}

/*
 * Drives the weather screen, the desktop weather chip and the app-config loader in Robolectric
 * against a local StandInServer. Each test starts a fresh server in start and stops it in stop;
 * tests that stop it on purpose check the offline and error paths. Loads finish in the background,
 * so waitFor polls a condition and idles the main looper until the condition holds or ten seconds
 * pass. The chosen place, the key, the cached reading and its timestamps live in the _weather
 * shared preferences, which storeCity seeds and many assertions read back.
 */
package com.welrovan.smart.android.weather

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.weather.common.WeatherPreference
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper
import com.welrovan.smart.android.weather.util.GameZopUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These preferences hold the stored place, the key under sample, the reading under
     * weather_cache and last_update.
     */
    private val prefs = app.getSharedPreferences("_weather", Context.MODE_PRIVATE)
    /**
     * Nullable so that stop still runs if start failed; tests that restart the server assign it
     * again.
     */
    private var server: StandInServer? = null
    /**
     * The app config data is parsed once, so tests can compare stored values with its wcode and
     * news_feed fields.
     */
    private val config = JSONObject(StandInServer.data("weather/appconfig_main.json"))

    @Before
    fun start() {
        server = StandInServer.start()
    }

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * Polls every 10 ms. Idling the main looper on each round lets callbacks posted by background
     * work run. After ten seconds the test fails and names what it waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Writes the place the screen loads when opened. The coordinates are floats, so later checks
     * use float literals or a delta.
     */
    private fun storeCity(name: String, country: String, lat: Float, lon: Float) {
        prefs.edit().putString("city", name).putString("country_code", country)
            .putFloat("latitude", lat).putFloat("longitude", lon).commit()
    }

    /**
     * Builds and resumes a new WeatherActivity on each call; the load it starts is awaited
     * separately.
     */
    private fun open(): WeatherActivity =
        Robolectric.buildActivity(WeatherActivity::class.java, Intent(app, WeatherActivity::class.java)).setup().get()

    private fun WeatherActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the city label starts with the name and a current temperature is shown. With an
     * empty name, as in the location test, only the temperature matters.
     */
    private fun WeatherActivity.awaitWeather(city: String): WeatherActivity {
        waitFor("the weather of $city") { text(R.id.tv_city_name).startsWith(city) && text(R.id.tv_now_temp).isNotEmpty() }
        return this
    }

    /**
     * Reads dt from the cached reading. The default is an empty object, so the result is 0 when
     * nothing is cached.
     */
    private fun cachedDt() = JSONObject(prefs.getString("weather_cache", "{}")!!).optLong("dt")

    @Test
    fun withoutAnIpPlaceTheDeviceLocationIsShown() {
        // This caller address is set so that the IP lookup yields no place and the GPS fix becomes
        // the source. It is cleared in finally so later tests get the default caller.
        System.setProperty("standin.geo.caller", "203.0.113.7")
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // The fix is stamped with the current time.
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.86; longitude = 2.35; time = System.currentTimeMillis()
            })
            // the fix's place comes from the weather answer (the geocoder shadow knows no address)
            val screen = open().awaitWeather("")
            assertEquals("broken clouds", screen.text(R.id.tv_now_condition_desc))
            assertEquals("8°C", screen.text(R.id.tv_now_temp))
            // The fix's coordinates are written to the preferences some time after the screen
            // fills in, so this waits instead of reading once.
            waitFor("the fix stored") { prefs.getFloat("latitude", 0f) == 48.86f }
            assertTrue(WeatherPreference.isUseLocationEnabled(app))
        } finally {
            System.clearProperty("standin.geo.caller")
        }
    }

    @Test
    fun storedCityShowsItsWeatherWithTheKeyFromTheAppConfig() {
        storeCity("Tokyo", "JP", 35.6895f, 139.6917f)
        val screen = open().awaitWeather("Tokyo")
        assertEquals("Tokyo, JP", screen.text(R.id.tv_city_name))
        assertEquals("Snow", screen.text(R.id.tv_now_condition))
        assertEquals("light snow", screen.text(R.id.tv_now_condition_desc))
        assertEquals("-1°C", screen.text(R.id.tv_now_temp))
        // The labels carry a prefix, so only the formatted tail is checked: feels-like, rain
        // chance, humidity and visibility in km.
        assertTrue(screen.text(R.id.tv_now_real_feel).endsWith(" -4°C"))
        assertTrue(screen.text(R.id.tv_now_rain).endsWith(" 90%"))
        assertTrue(screen.text(R.id.tv_now_humidity).endsWith(" 70%"))
        assertTrue(screen.text(R.id.tv_now_visibility).endsWith(" 4.0 km"))
        assertTrue(screen.text(R.id.tv_now_icon).isNotEmpty())
        assertTrue(screen.text(R.id.tv_now_time).startsWith("Local:"))
        // The key used for the request is the app config's wcode, stored under sample.
        assertEquals(config.getString("wcode"), prefs.getString("sample", null))
    }

    @Test
    fun withoutAStoredCityTheIpPlaceIsShown() {
        // No city is stored, so the place name comes from the IP lookup.
        val screen = open().awaitWeather("Berlin")
        assertEquals("Berlin, DE", screen.text(R.id.tv_city_name))
        // Berlin's nearest known place is Paris
        assertEquals("broken clouds", screen.text(R.id.tv_now_condition_desc))
    }

    @Test
    fun aRevokedKeyIsReplacedFromTheAppConfig() {
        storeCity("Paris", "FR", 48.8534f, 2.3488f)
        // A stored key list that must be swapped for the config's wcode when the screen opens.
        prefs.edit().putString("sample", "[\"revoked-key\"]").commit()
        open().awaitWeather("Paris")
        assertEquals(config.getString("wcode"), prefs.getString("sample", null))
    }

    @Test
    fun searchListsMatchingCitiesAndShowsTheChosenOne() {
        storeCity("London", "GB", 51.5085f, -0.1257f)
        val screen = open().awaitWeather("London")
        // The city database loads in the background. Searching for Par directly until it yields
        // two entries makes sure the list below has data.
        waitFor("the city database") { CloudDatabaseHelper.searchCity(app, "Par").size == 2 }
        screen.findViewById<View>(R.id.ib_search).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.search_root).visibility)
        val search = screen.findViewById<SearchView>(R.id.search_view)
        val list = screen.findViewById<RecyclerView>(R.id.search_recycler_view)
        // Reads the names from the rows that are laid out, not from the adapter, so the check also
        // proves that rows were bound.
        fun names() = (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.city_name)).text.toString() }

        search.setQuery("Par", false)
        waitFor("two cities") { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        assertEquals(listOf("Paris", "Parma"), names())
        // A one-letter query empties the list, so a search needs at least two letters.
        search.setQuery("P", false)
        waitFor("an empty list") { list.adapter!!.itemCount == 0 }
        // a search still running when the query is cut back to one letter does not refill the list
        search.setQuery("Par", false)
        search.setQuery("P", false)
        // Gives the stale search time to finish before the looper is idled, so a late result would
        // show up in the count.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.adapter!!.itemCount)

        // Lower-case paris still finds one city, so matching ignores case.
        search.setQuery("paris", false)
        waitFor("one city") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        // Tapping the row loads that city, hides the search panel and stores its coordinates.
        list.getChildAt(0).performClick()
        screen.awaitWeather("Paris")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.search_root).visibility)
        assertEquals("Clouds", screen.text(R.id.tv_now_condition))
        assertEquals(48.8534f, prefs.getFloat("latitude", 0f), 0.001f)
    }

    @Test
    fun pullToRefreshReloadsTheChosenCity() {
        storeCity("London", "GB", 51.5085f, -0.1257f)
        // Location is turned off so the reload uses the stored city.
        WeatherPreference.setUseLocationEnabled(app, false)
        val screen = open().awaitWeather("London")
        val pull = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        pull.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The screen clears isRefreshing once the reload ends.
        waitFor("the reload") { !pull.isRefreshing }
        assertEquals("London, GB", screen.text(R.id.tv_city_name))
    }

    @Test
    fun unitsRedrawFromTheCacheAndRefreshFetchesAnOldReadingAgain() {
        storeCity("London", "GB", 51.5085f, -0.1257f)
        var screen = open().awaitWeather("London")
        assertEquals("7°C", screen.text(R.id.tv_now_temp))
        waitFor("the cache") { prefs.contains("weather_cache") }

        // With the server down, the unit toggle must redraw from the stored reading in Fahrenheit
        // and miles, and then back in Celsius.
        server!!.stop()
        screen.findViewById<View>(R.id.chkState).performClick()
        assertEquals("44°F", screen.text(R.id.tv_now_temp))
        assertTrue(screen.text(R.id.tv_now_visibility).endsWith(" 4.3 mi"))
        screen.findViewById<View>(R.id.chkState).performClick()
        assertEquals("7°C", screen.text(R.id.tv_now_temp))

        // a reading under an hour old comes from the cache, with the server down
        screen = open().awaitWeather("London")
        assertEquals("7°C", screen.text(R.id.tv_now_temp))

        server = StandInServer.start()
        // Backdates the cached reading's dt by two hours and last_update by four, so the refresh
        // must fetch again. The wait then expects a dt more than an hour newer than the backdated
        // one.
        val old = System.currentTimeMillis() / 1000 - 2 * 3600
        prefs.edit().putString("weather_cache", JSONObject(prefs.getString("weather_cache", null)!!).put("dt", old).toString())
            .putLong("last_update", System.currentTimeMillis() - 4 * 3600 * 1000).commit()
        screen.findViewById<View>(R.id.ib_refresh).performClick()
        waitFor("a new reading") { cachedDt() > old + 3600 }
        assertEquals("7°C", screen.text(R.id.tv_now_temp))
    }

    @Test
    fun withoutNetworkOrCacheTheScreenAlertsAndCloses() {
        storeCity("London", "GB", 51.5085f, -0.1257f)
        // A null active network means no connection. With no cache, the screen shows no_internet
        // and closes when OK is pressed.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val screen = open()
        val alert = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.no_internet), shadowOf(alert).message.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aServerErrorWithoutCacheAlertsAndCloses() {
        storeCity("London", "GB", 51.5085f, -0.1257f)
        // The server is stopped before the screen opens, so the failed request and the absent
        // cache lead to the error alert. The alert comes from background work, hence the wait.
        server!!.stop()
        val screen = open()
        waitFor("the alert") { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).message?.isNotEmpty() } == true }
        val alert = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Please try after some time", shadowOf(alert).message.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    private fun launcher(): Launcher {
        // A HOME intent starts the launcher as the home screen, with the weather chip on its home
        // page.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app, Launcher::class.java.name)
        return Robolectric.buildActivity(Launcher::class.java, home).setup().get()
    }

    private fun Launcher.chip() = workspace.homePage.findViewById<WeatherLayout>(R.id.weather_layout)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDesktopChipShowsTheTemperatureAndATapOpensTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5085; longitude = -0.1257; time = System.currentTimeMillis()
        })
        val launcher = launcher()
        val chip = launcher.chip()
        val temp = chip.findViewById<TextView>(R.id.temp_view)
        // The chip's temperature comes from the London fix set above.
        waitFor("the chip's temperature") { temp.text.isNotEmpty() }
        assertEquals("7°C", temp.text.toString())
        val rain = app.getDrawable(R.drawable.weather_icon_rain) as BitmapDrawable
        // sameAs compares pixels, which is why this test runs in native graphics mode.
        assertTrue((chip.findViewById<ImageView>(R.id.image_cloud).drawable as BitmapDrawable).bitmap.sameAs(rain.bitmap))
        Screens.save(launcher.window.decorView, "weather_chip")

        chip.performClick()
        assertEquals(WeatherActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun theChipIsHiddenWhenTheSettingIsOffAndATapWithoutPermissionAsksForIt() {
        AppSettings.get(app).setDesktopWeatherInfo(false)
        // Turning the desktop weather setting off leaves the chip invisible, though it still takes
        // its place in the layout.
        assertEquals(View.INVISIBLE, launcher().chip().visibility)

        AppSettings.get(app).setDesktopWeatherInfo(true)
        val launcher = launcher()
        val chip = launcher.chip()
        assertEquals(View.VISIBLE, chip.visibility)
        // No location permission is granted here, so the chip shows no_permission.
        waitFor("the missing permission") { chip.findViewById<TextView>(R.id.temp_view).text == app.getString(R.string.no_permission) }
        chip.performClick()
        val request = shadowOf(launcher).lastRequestedPermission
        // The tap asks for location with request code 985, the code handed back to
        // onRequestPermissionsResult below.
        assertEquals(985, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).nextStartedActivity.action)

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Simulates the user granting every requested permission; the launcher then opens
        // WeatherActivity.
        launcher.onRequestPermissionsResult(985, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(WeatherActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun appConfigIsFetchedAtMostHourlyAndStoredForTheFeedAndGames() {
        // The stored country is IN, so the offered games are those meant for India.
        app.getSharedPreferences("GameZop", 0).edit().putString("countryCode", "IN").commit()
        var done = false
        GameZopUtils.loadAppConfigAsync(app, "IN") { done = true }
        waitFor("the app config") { done }
        val gz = app.getSharedPreferences("GameZop", 0)
        val loaded = gz.getLong("appConfigLoadTime", 0)
        assertTrue(loaded > 0)
        assertEquals(config.getJSONObject("news_feed").toString(), JSONObject(gz.getString("news_feed_settings", null)!!).toString())
        assertEquals(config.getString("wcode"), prefs.getString("sample", null))
        // the disabled game is dropped; the one for India is kept
        val games = server!!.url() + "games.example/"
        assertEquals(setOf(games + "play", games + "snake"),
            (1..40).map { GameZopUtils.getOptimalGameUrl(app) }.toSet())
        assertEquals(games + "play", GameZopUtils.getAppGameUrl())

        // The short sleep means a rewritten load time would differ from the first one, so an
        // unchanged value proves there was no second fetch.
        Thread.sleep(5)
        done = false
        GameZopUtils.loadAppConfigAsync(app, "IN") { done = true }
        waitFor("the second call") { done }
        assertEquals(loaded, gz.getLong("appConfigLoadTime", 0))

        // Backdating the load time by two hours puts it past the hourly limit, so the next call
        // fetches again.
        gz.edit().putLong("appConfigLoadTime", System.currentTimeMillis() - 2 * 3600 * 1000).commit()
        done = false
        GameZopUtils.loadAppConfigAsync(app, "IN") { done = true }
        waitFor("the refetch") { done }
        assertTrue(gz.getLong("appConfigLoadTime", 0) > loaded)
    }

    @Test
    fun aStoredGameWithoutLocalesOrBannersIsOffered() {
        // A stored game with only enable and url, and no locale or banner fields, is still
        // returned.
        app.getSharedPreferences("GameZop", 0).edit().putString("countryCode", "IN")
            .putString("games", "[{\"enable\": true, \"url\": \"https://games.example/x\"}]").commit()
        assertEquals("https://games.example/x", GameZopUtils.getOptimalGameUrl(app))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp")
    fun screenshotOfThePlacesWeather() {
        storeCity("Paris", "FR", 48.8534f, 2.3488f)
        val screen = open().awaitWeather("Paris")
        Screens.save(screen.window.decorView, "weather")
    }
}

/*
 * Fetches current weather for a coordinate, caches it in the "_weather" preferences and reports a
 * WeatherResult to a WeatherListener, mostly on the main thread. The entry points
 * fetchWeatherFromWidget and fetchWeather decide whether the cache can answer, then hand off to
 * fetchWeatherFromApi. That method runs on the network thread and uses HttpURLConnection on
 * Lollipop and below, or Retrofit above it. The key comes from the "sample" preference; when it is
 * missing or the server answers 401 or 429, tryAlternateApiKey downloads a config value, stores it
 * and retries, and loadedApi then blocks more retries while it stays true. loadingWeatherApi and
 * runnable are shared by all callers, so a request made while another is in flight is parked and
 * run when that one ends.
 */
package com.welrovan.smart.android.weather.common

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import com.welrovan.smart.android.news.trends.UserLocInfo
import com.welrovan.smart.android.weather.models.OneCallResults
import com.welrovan.smart.android.weather.util.APIService
import com.welrovan.smart.android.weather.util.DatabaseUtils
import com.welrovan.smart.android.weather.util.GameZopUtils

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.text.Charsets

import okhttp3.OkHttpClient

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A singleton, so the flags and the parked runnable below are shared process-wide by every caller
 * and thread that uses weather fetching.
 */
object WeatherApi {
    // -------------------- Definitions --------------------
    sealed class WeatherResult {
        /**
         * fromCache is true whenever the data was read back from the "weather_cache" preference
         * rather than from a fresh response; city is passed through from the caller unchanged and
         * is null on the widget's cache paths.
         */
        data class Success(val data: OneCallResults, val fromCache: Boolean, val city: String?) : WeatherResult()
        /**
         * Carries a message for display, either a fixed text, a localized no-internet string, or
         * one built from an HTTP status or exception message.
         */
        data class Error(val message: String) : WeatherResult()
    }

    /**
     * Callers receive exactly one result per request on most paths, though a request parked in
     * runnable can end without any callback (see fetchWeather).
     */
    interface WeatherListener {
        fun onResult(result: WeatherResult)
    }

    // -------------------- State --------------------
    private var lastApiCall: Long = 0
    /**
     * Set to true once tryAlternateApiKey has fetched a config value, whatever the result; while
     * true, a missing key or a 401/429 answer falls back to the cache instead of fetching the
     * config again, and the one-minute throttle in fetchWeatherFromApi is skipped.
     */
    var loadedApi = false
    /**
     * True from the start of fetchWeatherFromApi until a result path clears it; fetchWeather reads
     * it to avoid starting a second concurrent request.
     */
    internal var loadingWeatherApi = false

    /**
     * Holds at most one parked request; a later fetchWeather call made during the same in-flight
     * request replaces the earlier one. Result paths invoke it after delivering their own result.
     */
    internal var runnable: Runnable? = null

    /**
     * Private preferences file holding the cached weather JSON, the "sample" key value, stored
     * coordinates, city and country code.
     */
    internal fun getWeatherPrefs(context: Context) =
        context.getSharedPreferences("_weather", Context.MODE_PRIVATE)

    /**
     * Separate preferences file passed to TrendsApiFactory when looking up the user's approximate
     * location.
     */
    private fun getConfigPrefs(context: Context) =
        context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)

    // -------------------- Public APIs --------------------
    @JvmStatic
    fun getKey(): String {
        // Returns the Base64-decoded text of the embedded constant, or the fallback text if
        // decoding throws.
        return try {
            val decoded = Base64.decode("LTE3MDgwNzc2NTQ=", Base64.DEFAULT)
            String(decoded)
        } catch (e: Exception) {
            "KEY_PLACEHOLDER"
        }
    }

    /**
     * Same pattern as getKey with a different embedded constant and fallback.
     */
    @JvmStatic
    fun getKey2(): String {
        return try {
            val decoded = Base64.decode("ZmpnamdoamdoamhnamdoamhnamdoamdqZ2pnZmY=", Base64.DEFAULT)
            String(decoded)
        } catch (e: Exception) {
            "KEY2_PLACEHOLDER"
        }
    }

    /**
     * With loadCache true, returns the cached result of any age; otherwise returns it only if its
     * dt, in seconds, is within one hour of now. A missing or empty entry, or any parse error,
     * yields null.
     */
    fun getCachedResult(context: Context, loadCache: Boolean): OneCallResults? {
        return try {
            val sharedPreferences = getWeatherPrefs(context)
            val wString = sharedPreferences.getString("weather_cache", "")
            if (wString == null || wString.isEmpty()) return null

            // Re-reads the entry and passes it through JSONObject, which turns the indented JSON
            // written by cacheWeatherData back into a string before Gson parses it.
            val sample = sharedPreferences.getString("weather_cache", null)
            val json = sample?.let { JSONObject(it) }
            val gson = Gson()
            val result = gson.fromJson(json.toString(), OneCallResults::class.java)
            // dt is in seconds and the clock is in milliseconds, hence the multiplication; e.g. dt
            // taken 90 minutes ago gives diff 5,400,000, above 3,600,000, so the non-loadCache
            // path returns null.
            val diff = System.currentTimeMillis() - result.dt * 1000
            if (loadCache) return result
            if (diff > 60 * 60 * 1000) null else result
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    // -------------------- Weather Fetch --------------------
    fun fetchWeatherFromWidget(
        context: Context,
        useCurrentLocation: Boolean = true,
        forceRefresh: Boolean = false,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // All the work, including preference reads and the location lookup, runs on the IO thread;
        // every listener call is posted back to the main thread.
        AppExecutors.executeOnIoThread {
            // Any failure to get coordinates ends the request with an error before the cache or
            // network is consulted.
            val coordinates = getCoordinates(context, useCurrentLocation)
            if (coordinates == null) {
                AppExecutors.executeOnMainThread {
                    listener.onResult(WeatherResult.Error("Unable to determine location"))
                }
                return@executeOnIoThread
            }

            val (latitude, longitude) = coordinates

            // If not forced refresh and we have valid cached weather
            if (!forceRefresh) {
                // With forceRefresh false, a cached result younger than one hour is returned
                // without a network check or API call.
                val cachedWeather = getCachedWeather(context)
                if (cachedWeather != null && isCacheValid(cachedWeather)) {
                    AppExecutors.executeOnMainThread {
                        listener.onResult(
                            WeatherResult.Success(
                                cachedWeather,
                                fromCache = true,
                                city = null
                            )
                        )
                    }
                    return@executeOnIoThread
                }
            }

            // Network not available fallback
            if (!isNetworkAvailable(context)) {
                // Offline, a cached result of any age is better than nothing, so the one-hour
                // validity check is not applied here.
                val cachedWeather = getCachedWeather(context)
                AppExecutors.executeOnMainThread {
                    listener.onResult(
                        if (cachedWeather != null)
                            WeatherResult.Success(
                                cachedWeather,
                                fromCache = true,
                                city = null
                            )
                        else
                            WeatherResult.Error(context.getString(R.string.no_internet))
                    )
                }
                return@executeOnIoThread
            }

            // Fetch from API
            fetchWeatherFromApi(context, latitude, longitude,source, city, listener)
        }
    }

    /**
     * Prefers the device's last known location when asked, then coordinates stored in preferences,
     * then a lookup through initUserData that stores new coordinates. A stored latitude or
     * longitude of exactly 0 counts as unset, so points on the equator or prime meridian also
     * trigger the lookup.
     */
    private fun getCoordinates(context: Context, useCurrent: Boolean): Pair<Double, Double>? {
        if (useCurrent) {
            val location = getLastBestLocation(context)
            if (location != null) return Pair(location.latitude, location.longitude)
        }

        val prefs = getWeatherPrefs(context)
        val lat = prefs.getFloat("latitude", 0f).toDouble()
        val lon = prefs.getFloat("longitude", 0f).toDouble()
        if (lat == 0.0 || lon == 0.0) {
            // initUserData writes with apply(), whose change is visible in memory at once, so
            // rereading the preferences right after returns the new values.
            return if (initUserData(context)) {
                val prefs = getWeatherPrefs(context)
                Pair(
                    prefs.getFloat("latitude", 0f).toDouble(),
                    prefs.getFloat("longitude", 0f).toDouble()
                )
            } else null

        }
        return Pair(lat, lon)
    }

    /**
     * Unlike getCachedResult this ignores age and catches Throwable, so Gson errors of any kind
     * yield null; callers apply isCacheValid where freshness matters.
     */
    private fun getCachedWeather(context: Context): OneCallResults? {
        return try {
            val prefs = getWeatherPrefs(context)
            val json = prefs.getString("weather_cache", null) ?: return null

            Gson().fromJson(json, OneCallResults::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Valid when the data's dt, in seconds, is less than one hour old; e.g. dt from 30 minutes ago
     * gives 1,800,000 ms, below 3,600,000, so it is valid.
     */
    private fun isCacheValid(weatherData: OneCallResults): Boolean {
        return System.currentTimeMillis() - weatherData.dt * 1000 < 60 * 60 * 1000
    }

    /**
     * The stored "sample" value is turned into a usable key by GameZopUtils.parseApiKey; null
     * means there is no stored value or it did not parse.
     */
    private fun getApiKey(context: Context): String? {
        val sharedPreferences = getWeatherPrefs(context)
        val key = sharedPreferences.getString("sample", "")
        if (key != null && key.isNotEmpty()) {
            val parsed = GameZopUtils.parseApiKey(context, key)
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Returns the status code and body text. For a non-2xx status the error stream is read
     * instead, and an empty string is used when there is none; the connection is closed even if
     * reading throws, and the exception propagates to the caller.
     */
    private fun getNetwork(url: URL): Pair<Int, String> {
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.useCaches = false
            conn.requestMethod = "GET"
            conn.connect()

            val code = conn.responseCode
            val body = if (code in 200..299) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            code to body
        } finally {
            conn.disconnect()
        }
    }

    /**
     * NO_WRAP keeps the output on one line so it fits in the logged event string; the key is
     * trimmed before encoding.
     */
    private fun toBase64(key: String): String {
        return Base64.encodeToString(
            key.trim().toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        ).trim()
    }

    /**
     * Must be entered with the "sample" preference already holding a value, or tryAlternateApiKey
     * is started. Every path is expected to clear loadingWeatherApi and run runnable once a result
     * is known.
     */
    private fun fetchWeatherFromApi(
        context: Context,
        lat: Double,
        lon: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // Set before the hand-off to the network thread so a fetchWeather call in between already
        // sees a request in flight.
        loadingWeatherApi = true
        AppExecutors.executeOnNetworkThread {
            val apiKey = getApiKey(context)
            println("API Key loaded: " + !apiKey.isNullOrEmpty())
            // No usable key: after one alternate-key attempt, answer from the cache; otherwise
            // fetch the config value, which re-enters this method.
            if (apiKey == null || apiKey.isEmpty()) {
                if (loadedApi) {
                    AppExecutors.executeOnMainThread {
                        val cached = getCachedWeather(context)
                        if (cached != null) listener.onResult(
                            WeatherResult.Success(
                                cached,
                                fromCache = true,
                                city
                            )
                        )
                        else listener.onResult(WeatherResult.Error("Please try after some time"))
                        runnable?.run()
                    }
                    loadingWeatherApi = false
                    return@executeOnNetworkThread
                }
                loadingWeatherApi = true
                tryAlternateApiKey(context, lat, lon, source, city, listener)
                return@executeOnNetworkThread
            }

            // Throttle: within 60,000 ms of the previous call, a request with a non-empty source
            // is answered from the cache of any age, unless loadedApi is set; empty-source
            // requests are never throttled.
            if (System.currentTimeMillis() - lastApiCall < 1 * 60 * 1000 && source.isNotEmpty() && !loadedApi) {
                loadingWeatherApi = false
                AppExecutors.executeOnMainThread {
                    val cachedWeather = getCachedWeather(context)
                    if (cachedWeather != null) listener.onResult(
                        WeatherResult.Success(
                            cachedWeather,
                            fromCache = true,
                            city
                        )
                    )
                    else listener.onResult(WeatherResult.Error("Please try after some time"))
                    this.runnable?.run()
                }
                return@executeOnNetworkThread
            }
            // Recorded only when a request really goes out, so throttled calls do not push the
            // window forward.
            lastApiCall = System.currentTimeMillis()
            var userid = Crash.getUserid(context)
            if (userid == null) {
                userid = ""
            }
            // An empty source is reported under the activity name, and the event text pairs the
            // user id with the Base64 form of the key.
            Crash.logEventTheme(
                "WeatherApi",
                if (source.isEmpty()) "WeatherActivity" else source,
                userid + " : " + toBase64(apiKey)
            )
            // Lollipop and below take the blocking HttpURLConnection path on this thread; newer
            // versions enqueue a Retrofit call whose callback delivers the result.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val url =
                        "https://api.openweathermap.org/data/2.5/weather?lat=$lat&lon=$lon&units=IMPERIAL&appid=$apiKey"
                    // Requests imperial units; the URL goes through ServerConfig.url before the
                    // connection opens.
                    val (code, result) = getNetwork(URL(ServerConfig.url(url)))
                    loadingWeatherApi = false
                    if (code in 200..299) {
                        val response: OneCallResults = Gson().fromJson(result, OneCallResults::class.java)
                        // Caching is posted to the IO thread, so it may finish after the listener
                        // has already been called.
                        cacheWeatherData(context, response)
                        AppExecutors.executeOnMainThread {
                            listener.onResult(WeatherResult.Success(response, false, city))
                            runnable?.run()
                        }
                    } else {
                        handleApiError(
                            context,
                            code,
                            lat,
                            lon,
                            source,
                            city,
                            listener
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // handleApiFailure does not clear the flag or run runnable itself, so both are
                    // done here after it returns.
                    handleApiFailure(context, e, lat, lon, source, city, listener)

                    // The exception path clears the loading flag itself.
                    loadingWeatherApi = false
                    runnable?.run()
                }
            } else {
                // A new Retrofit instance, with its own OkHttpClient, is built for every request.
                val retrofit =
                    createRetrofit("https://api.openweathermap.org/data/2.5/").create(APIService::class.java)
                retrofit.getCurrentWeatherByLatLng(lat, lon, "IMPERIAL", apiKey)
                    .enqueue(
                        WeatherApiFetchWeatherFromApiCallback(
                            context,
                            lat,
                            lon,
                            source,
                            city,
                            listener
                        )
                    )
            }
        }
    }

    // Retrofit callback for the current-weather request
    private fun <T> fetchWeatherFromApiCallback(
        context: Context,
        lat: Double,
        lon: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ): Callback<T> = object : Callback<T> {
        // The body is cast to OneCallResults; any other type is handled like an empty body and
        // sent to handleApiError with the response code.
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body() as? OneCallResults
            if (response.isSuccessful && body != null) {
                cacheWeatherData(context, body)
                AppExecutors.executeOnMainThread {
                    listener.onResult(WeatherResult.Success(body, false, city))
                    runnable?.run()
                }
            } else {
                handleApiError(context, response.code(), lat, lon, source, city, listener)
            }
        }

        // Transport-level failures land here; as on the exception path above, the flag is cleared
        // and the parked request run after handleApiFailure.
        override fun onFailure(call: Call<T>, t: Throwable) {
            handleApiFailure(context, t, lat, lon, source, city, listener)
            loadingWeatherApi = false
            runnable?.run()
        }
    }

    /**
     * HTTP 401 or 429 before any alternate-key attempt triggers one; any other status, or a repeat
     * after loadedApi is set, answers with the cache of any age or an error naming the code, then
     * runs runnable.
     */
    internal fun handleApiError(
        context: Context,
        code: Int,
        lat: Double,
        lon: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        if ((code == 401 || code == 429) && !loadedApi) {
            tryAlternateApiKey(context, lat, lon, source, city, listener)
        } else {
            AppExecutors.executeOnMainThread {
                val cached = getCachedWeather(context)
                if (cached != null) listener.onResult(
                    WeatherResult.Success(
                        cached,
                        fromCache = true,
                        city
                    )
                )
                else listener.onResult(WeatherResult.Error("API error: $code"))
                this.runnable?.run()
            }
        }
    }

    /**
     * Only an HttpException carries a status code, so any other Throwable goes straight to the
     * cache-or-error branch. That branch does not run runnable; the callers shown here do it after
     * this returns.
     */
    internal fun handleApiFailure(
        context: Context,
        t: Throwable,
        lat: Double,
        lon: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        if (t is HttpException && (t.code() == 429 || t.code() == 401) && !loadedApi) {
            tryAlternateApiKey(context, lat, lon, source, city, listener)
        } else {
            AppExecutors.executeOnMainThread {
                val cached = getCachedWeather(context)
                if (cached != null) listener.onResult(
                    WeatherResult.Success(
                        cached,
                        fromCache = true,
                        city
                    )
                )
                else listener.onResult(WeatherResult.Error("Network error: ${t.message}"))
            }
        }
    }

    /**
     * Clearing "sample" first means a failed config fetch leaves no stale key, so the next
     * getApiKey returns null.
     */
    private fun tryAlternateApiKey(
        context: Context,
        lat: Double,
        lon: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        val sharedPreferences = getWeatherPrefs(context)
        val editor = sharedPreferences.edit()
        editor.putString("sample", null)
        editor.apply()
        // loadedApi becomes true whether or not a key arrived. With a key, fetchWeatherFromApi
        // re-reads it from the "sample" preference, which the config fetch stored before calling
        // back.
        fetchAlternateApiKey(context) { apiKey ->
            loadedApi = true
            if (apiKey != null) fetchWeatherFromApi(
                context,
                lat,
                lon,
                source,
                city,
                listener
            )
            else AppExecutors.executeOnMainThread {
                val cached = getCachedWeather(context)
                if (cached != null) listener.onResult(
                    WeatherResult.Success(
                        cached,
                        fromCache = true,
                        city
                    )
                )
                else listener.onResult(WeatherResult.Error("No valid API key available"))
                loadingWeatherApi = false
                runnable?.run()
            }
        }
    }

    // Helper functions
    private fun fetchAlternateApiKey(context: Context, callback: (String?) -> Unit) {

        // Mirrors fetchWeatherFromApi: a blocking fetch on Lollipop and below, a Retrofit call
        // otherwise. Every outcome, including a non-2xx status or an exception, ends in exactly
        // one callback call.
        AppExecutors.executeOnNetworkThread {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val url = APIService.API + "/uploads/cmmconfig/appconfig_main.json"
                    val (code, result) = getNetwork(URL(ServerConfig.url(url)))
                    if (code in 200..299) {
                        val jObj = JSONObject(result)
                        // The "code" field is stored raw as "sample" and only then parsed, so
                        // getApiKey can parse the same value on later calls.
                        val sample = jObj.optString("code", "")
                        val sharedPreferences = getWeatherPrefs(context)
                        val editor = sharedPreferences.edit()
                        editor.putString("sample", sample)
                        editor.apply()
                        val key = GameZopUtils.parseApiKey(context, sample)
                        callback(key)
                    } else {
                        callback(null)
                    }
                } catch (ex: java.lang.Exception) {
                    callback(null)
                }
            } else {
                createRetrofit(APIService.API)
                    .create(APIService::class.java)
                    .getApi()
                    .enqueue(
                        WeatherApiFetchAlternateApiKeyCallback(
                            callback,
                            context
                        )
                    )
            }
        }
    }

    // Retrofit callback for the config request that carries the encoded API key
    private fun <T> fetchAlternateApiKeyCallback(
        callback: (String?) -> Unit,
        context: Context
    ): Callback<T> = object : Callback<T> {
        // Any unsuccessful response or null body gives null without touching the stored "sample"
        // value.
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                callback(null)
                return
            }
            // The body type is not fixed here, so it is serialized back to JSON and read as a
            // JSONObject; a missing "code" field becomes an empty string, while a body that does
            // not serialize to an object gives null.
            val sample = try {
                JSONObject(Gson().toJson(body)).optString("code", "")
            } catch (ex: java.lang.Exception) {
                null
            }
            if (sample == null) {
                callback(null)
                return
            }
            val editor = getWeatherPrefs(context).edit()
            editor.putString("sample", sample)
            editor.apply()
            callback(GameZopUtils.parseApiKey(context, sample))
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            callback(null)
        }
    }

    /**
     * Runs on the IO thread, so readers on other threads may briefly see the previous cache. The
     * JSON is stored indented by two spaces; both the "last_update" time and WeatherPreference's
     * timestamp record the save moment.
     */
    internal fun cacheWeatherData(context: Context, weatherData: OneCallResults) {
        AppExecutors.executeOnIoThread {
            val strResult = Gson().toJson(weatherData)
            val sharedPreferences = getWeatherPrefs(context)
            val editor = sharedPreferences.edit()
            editor.putLong("last_update", System.currentTimeMillis())
            editor.putString("weather_cache", JSONObject(strResult).toString(2))
            editor.apply()
            WeatherPreference.saveLastUpdateTimeMillis(context)
        }
    }

    /**
     * Passes false as the last argument to TrendsApiFactory, along with the config preferences.
     */
    private fun getUserLocalInfo(context: Context): UserLocInfo? {
        return TrendsApiFactory.getUserLocalInfo(context, getConfigPrefs(context), false)
    }

    /**
     * Copies the looked-up city, country code and coordinates into the weather preferences and
     * turns off device-location use. Returns false when there is no lookup result, when either
     * coordinate is exactly 0, or when anything throws.
     */
    fun initUserData(context: Context): Boolean {
        try {
            val userLoc = getUserLocalInfo(context)
            if (userLoc == null) return false
            val lat = userLoc.lat
            val lon = userLoc.lon
            if (lat == 0.0f || lon == 0.0f) return false

            val sharedPreferences = getWeatherPrefs(context)
            val editor = sharedPreferences.edit()
            editor.putString("city", userLoc.city)
            editor.putString("country_code", userLoc.countryCode)
            editor.putFloat("latitude", lat)
            editor.putFloat("longitude", lon)
            editor.apply()
            WeatherPreference.setUseLocationEnabled(context, false)

            return true
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Stores the same preferences as initUserData and also returns them as a City, with id -1 and
     * an empty state. Only Exception is caught here, so an Error still propagates.
     */
    fun initUserCityData(context: Context): DatabaseUtils.City? {
        try {
            val userLoc = getUserLocalInfo(context)
            if (userLoc == null) return null
            val lat = userLoc.lat
            val lon = userLoc.lon
            if (lat == 0.0f || lon == 0.0f) return null

            val sharedPreferences = getWeatherPrefs(context)
            val editor = sharedPreferences.edit()
            editor.putString("city", userLoc.city)
            editor.putString("country_code", userLoc.countryCode)
            editor.putFloat("latitude", lat)
            editor.putFloat("longitude", lon)
            editor.apply()
            WeatherPreference.setUseLocationEnabled(context, false)

            val city = DatabaseUtils.City()
            city.id = -1
            city.name = userLoc.city
            city.country = userLoc.countryCode
            city.state = ""
            city.coord = DatabaseUtils.Coord(lat.toDouble(), lon.toDouble())
            return city
        } catch (ignored: java.lang.Exception) {
        }
        return null
    }

    /**
     * Returns false when the service is unavailable or any call throws.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

            // On Marshmallow and later, a network counts as available only if its capabilities
            // list a cellular, Wi-Fi or Ethernet transport; earlier versions use the older
            // connected flag.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork
                val caps = cm.getNetworkCapabilities(network)
                caps != null &&
                        (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {

                cm.activeNetworkInfo?.isConnected == true
            }
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Returns the newer of the cached GPS and network fixes without requesting a new one, so the
     * result can be old or null even with permissions granted.
     */
    fun getLastBestLocation(context: Context): Location? {
        var gpsLocation: Location? = null
        var networkLocation: Location? = null

        // Either fine or coarse permission is enough to continue; only when both are missing does
        // this return null.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // If either provider is enabled, both are still queried, and a disabled one simply yields
        // no fix.
        if (!locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
            ) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            return null
        }

        gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        // Fix times are compared in milliseconds; on a tie the network fix wins because the
        // comparison is strict.
        if (gpsLocation != null && networkLocation != null) {
            if (gpsLocation.time > networkLocation.time) {
                return gpsLocation
            } else {
                return networkLocation
            }
        } else if (gpsLocation != null) {
            return gpsLocation
        } else {
            return networkLocation
        }
    }

    /**
     * approximate distance between the two coordinates in meters
     */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Flat-plane approximation: both degree lengths are taken at lat1, so accuracy drops for
        // distant points. E.g. from (0,0) to (0,1), x is 0 and y is -111,301.97, giving about
        // 111,302 m.
        val x = (lat1 - lat2) * distPerLat(lat1)
        val y = (lng1 - lng2) * distPerLng(lat1)

        return sqrt(x * x + y * y)
    }

    /**
     * @param lat latitude in degrees
     * @return the length of one degree of latitude at this latitude in meters
     */
    private fun distPerLat(lat: Double): Double {
        // A quartic fit in degrees; at the equator only the constant is left, about 110,579 m per
        // degree of latitude.
        return -0.000000487305676 * lat.pow(4.0) - 0.0033668574 * lat.pow(3.0) + 0.4601181791 * lat * lat -
                1.4558127346 * lat + 110579.25662316
    }

    /**
     * @param lat latitude in degrees
     * @return the length of one degree of longitude at this latitude in meters
     */
    private fun distPerLng(lat: Double): Double {
        // At the equator this gives about 111,302 m per degree of longitude, and the negative
        // squared term shrinks it toward the poles.
        return 0.0003121092 * lat.pow(4.0) + 0.0101182384 * lat.pow(3.0) -
                17.2385140059 * lat * lat + 5.5485277537 * lat + 111301.967182595
    }

    /**
     * The base URL goes through ServerConfig.url, the same as the direct HttpURLConnection path,
     * and responses are decoded with Gson.
     */
    private fun createRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(ServerConfig.url(baseUrl))
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * With loadCache true, a cached result under an hour old answers at once. Otherwise the
     * request joins an in-flight one or starts a new fetch with the given coordinates.
     */
    fun fetchWeather(
        context: Context,
        loadCache: Boolean,
        latitude: Double,
        longitude: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        if (loadCache) {
            Log.e("Weather", "Fetching cache $loadCache")
            val cachedWeather = getCachedWeather(context)
            if (cachedWeather != null && isCacheValid(cachedWeather)) {
                AppExecutors.executeOnMainThread {
                    listener.onResult(
                        WeatherResult.Success(
                            cachedWeather,
                            true,
                            city
                        )
                    )
                }
                return
            }
        }
        Log.e("Weather", "Fetching new $loadCache")
        // A request already in flight means this one is parked rather than sent. It replaces any
        // earlier parked request, whose listener is then never called.
        if (loadingWeatherApi) {
            Log.e("Weather", "Already running -> returning")
            // When run, it clears itself first and answers only from the cache. If the cache is
            // present but over an hour old, the listener gets no callback; with no cache at all,
            // the error is delivered on the calling thread, not posted to the main thread.
            runnable = Runnable {
                runnable = null
                val cachedWeather = getCachedWeather(context)
                if (cachedWeather != null) {
                    if (isCacheValid(cachedWeather)) AppExecutors.executeOnMainThread {
                        listener.onResult(
                            WeatherResult.Success(
                                cachedWeather,
                                true,
                                city
                            )
                        )
                    }
                } else listener.onResult(WeatherResult.Error("Failed"))
            }
            return
        }
        // Starts a fresh request; loadingWeatherApi is set inside before any other caller can
        // observe the gap.
        fetchWeatherFromApi(context, latitude, longitude, source, city, listener)
    }
}

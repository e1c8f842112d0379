package com.welrovan.smart.android.news.trends

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.core.api.AppExecutors
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Country, location and trending searches of the user's place. The location comes from a
 * geo-IP service, in either of the two answer shapes UserLocInfo reads; the country code is kept
 * in the "GameZop" preferences, where the feed, games and weather read it.
 */
object TrendsApiFactory {
    private const val GEO_URL = "https://geo.example/json"
    private const val GEO_IP_URL = "https://geo.example/geoip/city"
    private const val TRENDS_URL = "https://trends.example/trends?geo="
    private const val KEY_LOC_INFO = "user_loc_info"
    private const val KEY_LOC_TIME = "user_loc_time"

    /** A stored location is used for this long (ms). */
    private const val LOC_MAX_AGE = 24 * 60 * 60 * 1000L

    /** The country code in memory; see Context.countryCode. */
    var countryCode: String? = null

    /** Trends of the user's country, told on the main thread. */
    fun loadTrends(context: Context, callback: TrendsCallback) {
        loadCountry(context, TrendsApiFactoryCountryCallback(context, callback))
    }

    /** The known country at once, else a lookup on a network thread. */
    fun loadCountry(context: Context, callback: ApiCallback) {
        val known = context.countryCode
        if (!known.isNullOrEmpty()) {
            callback.onDone(true, known)
            return
        }
        AppExecutors.executeOnNetworkThread {
            val code = loadInfosInBg(context)
            if (code.isNullOrEmpty()) callback.onDone(false, "") else callback.onDone(true, code)
        }
    }

    /** Looks the location up on the calling thread and returns its country code, or null. */
    fun loadInfosInBg(context: Context): String? {
        val info = getUserLocalInfo(context, prefs(context))
        return info?.countryCode?.ifEmpty { null }
    }

    /**
     * The user's location on the calling thread: from the preferences while fresh (when useCache),
     * else from the geo-IP service, whose answer is then stored. Null when it can't be had.
     */
    @JvmOverloads
    fun getUserLocalInfo(context: Context, pref: SharedPreferences, useCache: Boolean = true): UserLocInfo? {
        if (useCache && System.currentTimeMillis() - pref.getLong(KEY_LOC_TIME, 0) < LOC_MAX_AGE) {
            pref.getString(KEY_LOC_INFO, null)?.let { UserLocInfo.fromJson(it) }?.let { return it }
        }
        val info = fetch(GEO_URL)?.let { UserLocInfo.fromJson(it) }?.takeIf { it.countryCode.isNotEmpty() }
            ?: fetch(GEO_IP_URL)?.let { UserLocInfo.fromJsonIP(it) }?.takeIf { it.countryCode.isNotEmpty() }
            ?: return null
        val stored = JSONObject().put("latitude", info.lat.toDouble()).put("longitude", info.lon.toDouble())
            .put("country", info.countryCode).put("city", info.city).put("region", info.region)
        pref.edit {
            putString(KEY_LOC_INFO, stored.toString())
            putLong(KEY_LOC_TIME, System.currentTimeMillis())
        }
        saveCountry(context, info.countryCode)
        return info
    }

    /** Trending searches of the country, told on the main thread; an empty list is an error. */
    fun loadTrend(context: Context, country: String, callback: TrendsCallback) {
        AppExecutors.executeOnNetworkThread {
            val trends = ArrayList<String>()
            try {
                val arr = fetch(TRENDS_URL + country)?.let { JSONObject(it).optJSONArray("trends") }
                for (i in 0 until (arr?.length() ?: 0)) {
                    arr!!.optString(i).takeIf { it.isNotBlank() }?.let { trends.add(it) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            AppExecutors.executeOnMainThread {
                if (trends.isEmpty()) callback.onError("No Trends") else callback.onSuccess(trends)
            }
        }
    }

    private fun saveCountry(context: Context, code: String) {
        countryCode = code
        prefs(context).edit {
            putString("countryCode", code)
            putBoolean("isIndia", code.equals("IN", ignoreCase = true))
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)

    /** The body of a successful GET, else null. */
    private fun fetch(url: String): String? = try {
        val connection = URL(ServerConfig.url(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK)
                connection.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}

@JvmName("countryCodeOf")
fun getCountryCode(context: Context): String? = context.countryCode

val Context.countryCode: String?
    get() {
        // An empty cached value counts as unset, so preferences are read again.
        if (TrendsApiFactory.countryCode?.isNotEmpty() == true) {
            return TrendsApiFactory.countryCode
        }
        TrendsApiFactory.countryCode =
            this.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getString("countryCode", null)
        // Stays null when preferences hold no "countryCode".
        return TrendsApiFactory.countryCode
    }

internal fun JSONObject.getName(): String? {
    // Starts as "", so a missing "names" object also yields "".
    var name : String? = ""
    optJSONObject("names")?.let { jsonObj ->
        name = try {
            // Language priority is en, de, fr, es; the first key present wins, even if its value
            // is empty.
            when {
                jsonObj.has("en") -> jsonObj.optString("en", "")
                jsonObj.has("de") -> jsonObj.optString("de", "")
                jsonObj.has("fr") -> jsonObj.optString("fr", "")
                jsonObj.has("es") -> jsonObj.optString("es", "")
                else -> ""
            }
        } catch (e: Exception) {
            ""
        }
    }
    return name
}

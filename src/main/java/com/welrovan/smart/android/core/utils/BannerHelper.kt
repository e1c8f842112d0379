package com.welrovan.smart.android.core.utils

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import com.welrovan.smart.android.config.ServerConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Loads the app configuration file (games and news feed settings) from the files server. */
object BannerHelper {
    /**
     * Releases before 7.1.1 use plain http on the default port.
     */
    private val API = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        "https://launcher-files.example:8443" else "http://launcher-files.example"
    private const val CONFIG_PATH = "/uploads/cmmconfig/appconfig_main.json"

    /**
     * Fetches the configuration on the calling thread, keeps its parts in the "GameZop"
     * preferences as the asynchronous loader does, and returns the news feed part as JSON, or null
     * when the file can't be had or has none.
     */
    @JvmStatic
    fun loadAppConfig(context: Context): String? {
        return try {
            val connection = URL(ServerConfig.url(API + CONFIG_PATH)).openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            val text = try {
                // A non-200 response returns null from the function and writes nothing. The
                // finally block still disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            // The JSON is parsed before any preference is written, so a malformed file leaves the
            // preferences untouched.
            val json = JSONObject(text)
            val newsFeed = json.optJSONObject("news_feed")
            context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit {
                val games = json.optJSONArray("games")
                // "enable" follows whether a games array is present.
                if (games != null) putString("games", games.toString(2)).putBoolean("enable", true)
                else putBoolean("enable", false)
                // With no news_feed, the previously stored settings stay as they were.
                if (newsFeed != null) putString("news_feed_settings", newsFeed.toString(1))
                // Stamped on every parsed file, even one with neither games nor a news feed.
                putLong("appConfigLoadTime", System.currentTimeMillis())
            }
            newsFeed?.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}

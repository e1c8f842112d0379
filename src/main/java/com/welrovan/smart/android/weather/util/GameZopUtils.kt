/*
 * Keeps an in-memory list of promoted games, filtered by country, and hands out game links and
 * banner images picked from it. loadAppConfigAsync fetches a remote config at most once an hour,
 * or sooner when no news-feed settings are stored. It caches the games JSON in the "GameZop"
 * preferences and fills the list through parseGames; otherwise loadLocalJSON rebuilds the list
 * from that cache. The URL and banner getters read the list under its own lock and choose a game
 * by priority-weighted chance through getOptimalGame, while the JSON extension functions turn
 * config entries into AppGame and Banner values.
 */
package com.welrovan.smart.android.weather.util

import android.content.Context
import android.os.Build
import android.widget.ImageView
import androidx.core.content.edit
import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.FolderDb
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.weather.common.WeatherApi
import java.net.URL
import java.util.Random
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GameZopUtils {
    /**
     * True only while the network fetch started by loadAppConfigAsync is in flight; every path
     * that ends a load resets it to false before running the caller's callback.
     */
    @JvmField
    var isRunning = false
    /**
     * Shared by all callers and guarded by locking on the list itself; parseGames replaces its
     * whole contents and never appends to it.
     */
    private val gamesList: MutableList<AppGame> = ArrayList()

    @JvmStatic
    fun getAppGameUrl(): String {
        synchronized(gamesList) {
            if (gamesList.isEmpty()) return ""
            // A game whose type is "gamezop" wins outright, and the weighted pick is used only
            // when no game has that type; an empty list gives an empty string.
            var game = gamesList.firstOrNull { it.type == "gamezop" } ?: getOptimalGame(null)
            if (game != null) return game.url
        }
        return ""
    }

    @JvmStatic
    fun getOptimalGameUrl(context: Context): String {
        return getOptimalGame(context)?.url ?: ""
    }


    @JvmStatic
    fun getOptimalGame(context: Context?): AppGame? {
        // Emptiness is checked before taking the lock. With a context, an empty list is refilled
        // from the cached JSON, and a cache that fails to parse yields null.
        if (gamesList.isEmpty() && context != null) {
            try {
                loadLocalJSON(context)
            } catch (e: JSONException) {
                return null
            }
        }
        if (gamesList.isEmpty()) return null
        synchronized(gamesList) {
            // Copies the list so the loop below works on a fixed snapshot.
            var games = gamesList.toList()
            var result = games.first()
            // Weighted random pick, each game's chance proportional to its priority
            if (games.size > 1) {
                var total = 0
                games.forEach { game -> total += game.priority }
                // Example: priorities 5, 1 and 4 give a total of 10 and rand in 0..9; rand 0–4
                // picks the first game, 5 picks the second, and 6–9 picks the third.
                val rand = Random().nextInt(total)
                total = 0
                for (game in games) {
                    total += game.priority
                    if (rand < total) {
                        result = game
                        break
                    }
                }
            }
            return result
        }
    }

    @JvmStatic
    fun loadIcon(iconView: ImageView?): Banner? {
        // Returns null when there is no view or no application context, and also when the list is
        // empty or no country code is known; in those cases the view's tag is left unchanged.
        if (iconView == null || iconView.context == null || iconView.context.applicationContext == null) return null
        synchronized(gamesList) {
            if (gamesList.isEmpty()) return null
            val context = iconView.context.applicationContext
            val country = getCountryCode(context)
            if (country == null) return null
            var game = getOptimalGame(null)
            if (game == null) game = gamesList.first { true }
            // The tag carries the chosen game's link, so the code that later handles the view can
            // open it.
            iconView.tag = game.url
            val targetLang = if (country == "IN") LANG.EN_IN else LANG.EN
            val banners = game.banners.filter { it.size == SIZE.ICON }
            // When the game has no icon banners, this returns a placeholder with an empty url
            // instead of null.
            if (banners.isEmpty()) return Banner(TYPE.STATIC, SIZE.ICON, LANG.EN, "")
            // A single icon banner is returned whatever its language; the language match only
            // decides between several banners.
            if (banners.size == 1) return banners.first()
            var banner: Banner? = banners.firstOrNull { it.lang == targetLang }

            if (banner == null)
                // Falls back to the first EN icon banner, or to the first icon banner when none is
                // EN or the target language.
                banner = banners.firstOrNull { it.lang == LANG.EN } ?: banners.first()

            return banner
        }
    }

    @JvmStatic
    fun loadBanner(largeImage: ImageView?): Banner? {
        if (largeImage == null || largeImage.context == null || largeImage.context.applicationContext == null) return null
        // Unlike loadIcon, this refills an empty list from the cached JSON before giving up.
        synchronized(gamesList) {
            val context = largeImage.context.applicationContext
            if (gamesList.isEmpty())
                try {
                    loadLocalJSON(context)
                } catch (e: JSONException) {
                    return null
                }
            if (gamesList.isEmpty()) return null

            val country = getCountryCode(context)
            if (country == null) return null
            var game = getOptimalGame(null)
            if (game == null) game = gamesList.first { true }
            largeImage.tag = game.url
            val targetLang = if (country == "IN") LANG.EN_IN else LANG.EN
            // Same selection as loadIcon, but over LARGE banners; entries whose size was "small"
            // are never chosen here.
            val banners = game.banners.filter { it.size == SIZE.LARGE }
            if (banners.isEmpty()) return Banner(TYPE.STATIC, SIZE.LARGE, LANG.EN, "")
            if (banners.size == 1) return banners.first()
            var banner: Banner? = banners.firstOrNull { it.lang == targetLang }
            if (banner == null)
                banner = banners.firstOrNull { it.lang == LANG.EN } ?: banners.first()
            return banner
        }
    }

    @Throws(JSONException::class)
    private fun loadLocalJSON(context: Context) {
        // Without a country code nothing is loaded. A missing "games" key reads as "[]", which
        // parses to an empty array, so the list keeps its contents.
        val country = getCountryCode(context) ?: return
        val snap = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        parseGames(snap.getString("games", "[]") ?: "[]", country)
    }

    @Throws(JSONException::class)
    private fun parseGames(gamesStr: String, country: String) {
        val jsonArr = JSONArray(gamesStr)

        // An empty array leaves the previous list untouched rather than clearing it.
        if (jsonArr.length() > 0) {
            val games = ArrayList<AppGame>()
            var gameJson: JSONObject?
            var gameObj: AppGame?
            for (i in 0 until jsonArr.length()) {
                gameJson = jsonArr.getJSONObject(i)
                if (gameJson == null) continue
                gameObj = gameJson.toAppGame()
                // toAppGame defaults enable to false, so entries without "enable": true are
                // dropped.
                if (gameObj == null || !gameObj.enable) continue
                // Keeps a game when it lists no locales, lists "ALL", or lists the current country
                // code, such as "IN".
                if (gameObj.locales.isEmpty() ||
                    gameObj.locales.contains("ALL") ||
                    gameObj.locales.contains(country)
                ) {
                    games.add(gameObj)
                }
            }
            // The list is swapped under the lock only after it is fully built, so readers never
            // see a half-filled list.
            synchronized(gamesList) {
                gamesList.clear()
                gamesList.addAll(games)
            }
        }
    }

    @JvmStatic
    fun loadAppConfigAsync(context: Context, countryCode: String, runnable: Runnable) {
        try {
            val pref = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
            val time = pref.getLong("appConfigLoadTime", 0)
            // The "bannerTime" key is dropped only while no config load has ever been recorded.
            if (time == 0L && pref.contains("bannerTime")) {
                pref.edit { remove("bannerTime") }
            }
            if (pref.contains("news_feed_config")) {
                pref.edit { remove("news_feed_config") }
            }

            val newsFeedSettings =
                pref.getString("news_feed_settings", null)
            // 1 * 60 * 60 * 1000 is 3,600,000 ms, so a refresh happens when an hour has passed
            // since the last stored load.
            if (System.currentTimeMillis() - time >= (1 * 60 * 60 * 1000) || newsFeedSettings == null) {
                // Offline, the cached games are used and the callback runs at once on the caller's
                // thread.
                if (!WeatherApi.isNetworkAvailable(context)) {
                    loadLocalJSON(context)
                    isRunning = false
                    runnable.run()
                    return
                }
                isRunning = true
                // The fetch and the callback both run inside this block, so the callback does not
                // run on the caller's thread.
                AppExecutors.executeOnNetworkThread {
                    try {
                        val url =
                            URL(ServerConfig.url(APIService.API + "/uploads/cmmconfig/appconfig_main.json"))
                        val connection = url.openConnection()
                        connection.useCaches = false

                        val text = connection.getInputStream().bufferedReader().readText()
                        val json = JSONObject(text)

                        val games = json.optJSONArray("games")
                        // The edit is applied only after the block finishes. If parseGames throws
                        // inside it, nothing from this fetch is saved and the old timestamp
                        // remains, so the next call tries again.
                        pref.edit {
                            if (games != null) {
                                putString("games", games.toString(2))
                                    .putBoolean("enable", true)
                                // Parses with the countryCode argument, whereas loadLocalJSON uses
                                // getCountryCode.
                                parseGames(games.toString(), countryCode)
                            } else {
                                putBoolean("enable", false)
                            }
                            val newsFeedConfig =
                                json.optJSONObject("news_feed")
                            if (newsFeedConfig != null) {
                                putString(
                                    "news_feed_settings",
                                    newsFeedConfig.toString(1)
                                )
                            }
                            putLong("appConfigLoadTime", System.currentTimeMillis())
                        }
                        // From API level 25 (N_MR1) the value comes from "wcode", otherwise from
                        // "code"; when the key is missing, an empty string is stored.
                        val sample = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                            json.optString("wcode", "")
                        else
                            json.optString("code", "")
                        val weatherData = context.getSharedPreferences(
                            "_weather",
                            Context.MODE_PRIVATE
                        )
                        // commit = true writes synchronously on this background thread.
                        weatherData.edit(commit = true) { putString("sample", sample) }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Reached after both a successful fetch and a caught failure, so the callback
                    // runs in either case.
                    isRunning = false
                    runnable.run()
                }
            } else {
                // The cache is still fresh, so the list is rebuilt from stored JSON without any
                // network call.
                loadLocalJSON(context)
                isRunning = false
                runnable.run()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getCountry(context: Context): String {
        return getCountryCode(context) ?: ""
    }

    private fun isIndian(context: Context): Boolean =
        context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
            .getBoolean("isIndia", false)

    /**
     * The default priority of 5 applies only to direct construction; toAppGame uses 1 when
     * "priority" is missing.
     */
    data class AppGame(
        val type: String = "gamezop",
        val enable: Boolean = false,
        val priority: Int = 5,
        val locales: List<String> = emptyList(),
        val banners: List<Banner> = emptyList(),
        val url: String
    )

    enum class TYPE {
        STATIC, GIF
    }

    enum class LANG {
        EN, EN_IN, HI
    }

    enum class SIZE {
        LARGE, SMALL, ICON
    }

    data class Banner(
        var type: TYPE,
        var size: SIZE,
        var lang: LANG,
        var url: String,
    )

    /**
     * A missing "url" becomes an empty string, and absent arrays become empty lists.
     */
    fun JSONObject.toAppGame(): AppGame {
        return AppGame(
            type = this.optString("type", "gamezop"),
            enable = this.optBoolean("enable", false),
            priority = this.optInt("priority", 1),
            locales = this.optJSONArray("locales")?.toStringList() ?: emptyList(),
            banners = this.optJSONArray("banners")?.toBannerList() ?: emptyList(),
            url = this.optString("url")
        )
    }

    private fun JSONArray.toStringList(): List<String> {
        if (this.length() > 0) {
            val list = ArrayList<String>()
            for (i in 0 until this.length()) {
                // optString returns an empty string for null or missing entries, and those are
                // skipped.
                val str = this.optString(i)
                if (str.isNotEmpty()) {
                    list.add(str)
                }
            }
            return list.toList()
        }
        return emptyList()
    }

    private fun JSONArray.toBannerList(): List<Banner> {
        if (this.length() > 0) {
            val list = ArrayList<Banner>()
            for (i in 0 until this.length()) {
                // getJSONObject throws JSONException for an element that is not an object, and
                // that aborts the whole list.
                val obj = this.getJSONObject(i)
                if (obj != null) {
                    val banner = obj.toBanner()
                    if (banner != null) list.add(banner)
                }
            }
            return list.toList()
        } else {
            return emptyList()
        }
    }

    fun JSONObject.toBanner(): Banner {
        // getString throws JSONException when a key is absent, so "url", "lang", "type" and "size"
        // are all required; the exception reaches parseGames' caller.
        val url: String = this.getString("url") ?: ""
        val lang: String = this.getString("lang") ?: ""
        val type: String = this.getString("type")
        // Only "en-IN", in any case, maps to EN_IN and every other language maps to EN, so HI is
        // never produced here. A size other than "small" or "icon" becomes LARGE.
        val banner = Banner(
            type = if (type.equals("gif", ignoreCase = true)) TYPE.GIF else TYPE.STATIC,
            size = if (this.getString("size") == "small") SIZE.SMALL else if (this.getString("size") == "icon") SIZE.ICON else SIZE.LARGE,
            lang = if (lang.equals("en-IN", ignoreCase = true)) LANG.EN_IN else LANG.EN,
            url = url
        )
        return banner
    }

    /**
     * Reads the stored value for api as a JSON array of keys and returns one at random, which
     * spreads use across the keys. It returns null for an empty value, an empty array or any
     * exception.
     */
    fun parseApiKey(context: Context, api: String): String? {
        try {
            val apiStr = FolderDb.getAPI(context, api)
            if (apiStr.isEmpty()) return null
            val keys = JSONArray(apiStr)
            if (keys.length() == 0) return null
            if (keys.length() == 1)
                return keys.getString(0)
           return keys.getString(kotlin.random.Random.nextInt(keys.length()))
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Language mapping differs from toBanner: "en" maps to EN, "hi" maps to HI, and anything else
     * maps to EN_IN. Each field reads its key with getString, so a missing key throws from the
     * constructor.
     */
    class Banners(jsonObject: JSONObject) {

        var url: String = jsonObject.getString("url")
        var lang: LANG = when {
            jsonObject.getString("lang").equals("en", ignoreCase = true) -> LANG.EN
            jsonObject.getString("lang").equals("hi", ignoreCase = true) -> LANG.HI
            else -> LANG.EN_IN
        }
        var type: TYPE = if (jsonObject.getString("type")
                .equals("gif", ignoreCase = true)
        ) TYPE.GIF else TYPE.STATIC
        var size: SIZE = if (jsonObject.getString("size") == "small") SIZE.SMALL else if (jsonObject.getString("size") == "icon") SIZE.ICON else SIZE.LARGE

        /**
         * Compact form that shows only the enum fields and leaves out the url.
         */
        override fun toString(): String {
            return "{size:${size.name} type:${type.name} lang:${lang.name}}"
        }

    }
}

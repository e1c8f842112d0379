/*
 * Keeps one process-wide news feed configuration and answers whether a feed is enabled for the
 * device's country and which languages it offers. init reads the cached FeedData JSON from the
 * "GameZop" preferences and starts an async refresh when that copy is over an hour old. The
 * suspend loadNewsFeedConfig fetches through BannerHelper and parses with Gson. countryCode must
 * first be set by init or loadNewsFeedConfig; until then enableNewsFeed returns false and the
 * language getters return empty lists.
 */
package com.welrovan.smart.android.news.model

import android.content.Context
import com.google.gson.Gson
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.weather.util.GameZopUtils

object NewsFeedConfig {
    var feedData: FeedData? = null
    private var countryCode: String? = null

    /**
     * Zero makes the one-hour age check pass, so a refresh is due.
     */
    var initTime: Long = 0
    var updateTime: Long = 0

    /**
     * Returns false while GameZopUtils.isRunning is true, otherwise true when there is no valid
     * data or initTime is more than 3600000 ms old; with initTime 0 it is true.
     */
    fun shouldReload(): Boolean {

        println("shouldReload countryCode=> $countryCode Time=> $initTime ${GameZopUtils.isRunning}")
        return when {
            GameZopUtils.isRunning -> {
                false
            }
            !hasValidFeedDataLoaded(feedData) -> true
            System.currentTimeMillis() - initTime > 3600000L -> true
            else -> false
        }
    }

    /**
     * Same checks as shouldReload, but measured against updateTime.
     */
    fun shouldUpdate(): Boolean {
        println("shouldUpdate countryCode=> $countryCode Time=> $updateTime ${GameZopUtils.isRunning}")

        return when {
            GameZopUtils.isRunning -> {
                false
            }
            !hasValidFeedDataLoaded(feedData) -> true
            System.currentTimeMillis() - updateTime > 3600000L -> true
            else -> false
        }
    }

    /**
     * A null enable counts as enabled; for example, a country listed only in tblFeeds gives false
     * when isPro is true and true when it is false.
     */
    fun enableNewsFeed(isPro: Boolean): Boolean {
        val cc = countryCode ?: return false
        var enable = feedData?.enable ?: true
        if (!enable) return false
        return if (isPro) {
            feedData?.cmFeeds?.any { it.country == cc } ?: false
        } else {
            feedData?.cmFeeds?.any { it.country == cc } == true
                    || feedData?.tblFeeds?.any { it.country == cc } == true
        }
    }

    suspend fun loadNewsFeedConfig(context: Context) {
        // Aligns updateTime with initTime so shouldUpdate measures the same age.
        if (shouldReload().not()) {
            updateTime = initTime
            return
        }
        try {
            countryCode = getCountryCode(context)
            val rAppConfig: String? = BannerHelper.loadAppConfig(context)
            // Cleared before parsing, so the reload checks stop returning false early even if
            // parsing later fails.
            GameZopUtils.isRunning = false
            if (rAppConfig != null) {
                val feedData: FeedData = Gson().fromJson(rAppConfig, FeedData::class.java)
                // An invalid parse leaves the previous feedData and both times unchanged.
                if (hasValidFeedDataLoaded(feedData)) {
                    val pref = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
                    NewsFeedConfig.feedData = feedData
                    // The load time comes from the stored "appConfigLoadTime" value, not from the
                    // current clock.
                    NewsFeedConfig.initTime =
                        pref.getLong("appConfigLoadTime", 0)
                    NewsFeedConfig.updateTime = NewsFeedConfig.initTime
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun init(context: Context) {
        countryCode = getCountryCode(context)

        if (countryCode.isNullOrEmpty()) return
        println("countryCode=> $countryCode Time=> $initTime ${GameZopUtils.isRunning}")

        // Resetting initTime makes shouldReload return true once the flag is cleared.
        if (GameZopUtils.isRunning) {
            initTime =0
            return
        }
        loadFromPref(context)
        // If nothing valid was cached, initTime stays 0 and this refresh always runs.
        if (System.currentTimeMillis() - initTime >  3600000L) {
            GameZopUtils.loadAppConfigAsync(context, countryCode!!) {
                loadFromPref(context)
            }
        }
    }

    /**
     * Data counts as valid when either list has entries or enable is not true, so a disabled
     * config with no feeds is still accepted.
     */
    private fun hasValidFeedDataLoaded(feedData: FeedData?) : Boolean{
        if (feedData == null) return false
        return feedData.tblFeeds.isNotEmpty() || feedData.cmFeeds.isNotEmpty() || feedData.enable != true
    }

    private fun loadFromPref(context: Context) {
        try {
            val pref = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
            val feedData  = pref.getString("news_feed_settings", null)?.let { json ->
                Gson().fromJson(json, FeedData::class.java)
            }
            if (hasValidFeedDataLoaded(feedData)) {
                initTime = pref.getLong("appConfigLoadTime", 0)
                NewsFeedConfig.feedData = feedData
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the languages of the first tblFeeds entry for this country, or an empty list when
     * none matches.
     */
    fun getTaboolaLanguages(): List<FeedLanguage> {
        val cc = countryCode ?: return emptyList()
        val data = feedData ?: return emptyList()
        return data.tblFeeds.firstOrNull { it.country == cc }?.languages ?: emptyList()
    }

    fun getCMMLanguages(): List<FeedLanguage> {
        val cc = countryCode ?: return emptyList()
        val data = feedData ?: return emptyList()
        return data.cmFeeds.firstOrNull { it.country == cc }?.languages ?: emptyList()
    }
}

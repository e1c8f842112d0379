/*
 * Builds and pages a news feed that mixes CMM news with Tbl items and publishes it as a
 * NewsUiState StateFlow. init must run first. It resolves the language, loads config on IO, picks
 * a NewsFeedMode from the ratio and the configured languages, sets up the sources and loads the
 * blacklist. loadInitial and loadMoreData page through loadNews, while reloadContents rebuilds
 * both lists from cache or network and hands them to updateLists. The loading flag, page counters,
 * beacon map and SharedPreferences data under "news_prefs" are shared by these paths.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsFeedConfig
import com.welrovan.smart.android.news.model.NewsFeedMode
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.getLang
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedViewModelX : ViewModel() {

    /**
     * The loading flag here also serves as the guard that stops loadInitial and loadMoreData from
     * starting a second load.
     */
    internal val _uiState = MutableStateFlow(NewsUiState())
    val uiState: StateFlow<NewsUiState> = _uiState.asStateFlow()

    /**
     * Stays empty until init resolves a language, and an empty value is reported to the init
     * callback as failure.
     */
    internal var languageCode = ""
    internal var currentMode: NewsFeedMode = NewsFeedMode.None

    /**
     * Counts loaded pages of ten; onHide derives itemsTotal from it, so three pages give 30.
     */
    internal var newsPage = 0
    internal var itemsTotal = 0
    internal var canLoadMoreNews = false
    /**
     * When true, the next reloadContents fetches a fresh Tbl list instead of topping up the
     * current one.
     */
    internal var resetTaboola = true

    /**
     * Maps a Tbl item's visible URL to its beacon state: -1 means bound but pending and 0 means a
     * beacon was sent.
     */
    internal val links: MutableMap<String, Int> = Collections.synchronizedMap(mutableMapOf<String, Int>())

    private val blacklistedReportedNews = mutableSetOf<String>()

    private var reasonMaps: MutableList<ReasonModel> = mutableListOf()

    /**
     * Defaults to 3 when config has no tblRatio. Values of 20 or more disable CMM, and in Both
     * mode it is the number of Tbl items per ten news.
     */
    internal var ratio = 3
    private var taboolaLanguagesMap: Map<String, String> = emptyMap()

    private var feedLanguagesMap: Map<String, String> = emptyMap()

    fun init(context: Activity, callback: (Boolean, String, NewsFeedMode) -> Unit) {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(loading = true) }
                // Keeps only the part before an underscore, so "en_US" becomes "en".
                languageCode = normalizeLanguageCode(context.getLang())
                withContext(Dispatchers.IO, FeedViewModelXInitConfigClosure(context))
                val feedConfig = NewsFeedConfig.feedData
                ratio = feedConfig?.tblRatio ?: 3
                val features = NewsFeedConfig.getCMMLanguages()
                val taFeatures = NewsFeedConfig.getTaboolaLanguages()
                feedLanguagesMap = features.associate { it.code to it.name }
                // CMM needs a ratio below 20 and at least one configured language; for example,
                // ratio 3 with languages enables it, and ratio 20 does not.
                val cmmEnabled = ratio < 20 && feedLanguagesMap.isNotEmpty()
                // Falls back to the first configured CMM language when the device language is not
                // offered.
                if (cmmEnabled && !feedLanguagesMap.containsKey(languageCode)) {
                    languageCode = feedLanguagesMap.keys.firstOrNull() ?: ""
                }
                // Uses an exact Tbl language match, else the first Tbl language, else null.
                val taboolaLang = taFeatures.find { it.code == languageCode } ?: taFeatures.firstOrNull()
                // Tbl is off without a Tbl language, or when CMM is on and the ratio is zero or
                // less, so ratio 0 yields CMM only.
                val taboolaEnabled = taboolaLang != null && !(cmmEnabled && ratio <= 0)
                if (taboolaEnabled) {
                    taboolaLanguagesMap = taFeatures.associate { it.code to it.name }
                }
                val taboolaList = taFeatures
                currentMode = when {
                    cmmEnabled && taboolaEnabled -> NewsFeedMode.Both(ratio, features)
                    cmmEnabled -> NewsFeedMode.CMMOnly(features)
                    taboolaEnabled -> NewsFeedMode.TaboolaOnly(taboolaList)
                    else -> NewsFeedMode.None
                }
                // Sources are initialized only for an active mode; with None the callback still
                // runs.
                if (cmmEnabled || taboolaEnabled) {
                    withContext(
                        Dispatchers.IO,
                        FeedViewModelXInitSourcesClosure(taboolaEnabled, context, taboolaLang, cmmEnabled)
                    )
                }
                if (cmmEnabled) loadBlacklistedFromSharedPrefs(context)
                // The callback runs only after the sources and blacklist are ready, and its flag
                // is true when a language code was resolved.
                callback(languageCode.isNotEmpty(), languageCode, currentMode)
                _uiState.update { it.copy(loading = false, error = null) }
            } catch (ex: Exception) {
                _uiState.update { it.copy(loading = false, error = ex.message) }
                ex.printStackTrace()
            }
        }
    }

    fun reload(context: Context) {
        // Clears loading first so the guard in loadInitial does not return early.
        _uiState.update { it.copy(loading = false) }
        loadInitial(context)
    }

    fun loadInitial(context: Context) {
        if (_uiState.value.loading) return
        newsPage = 0
        // A fresh session starts expecting ten items at page zero.
        itemsTotal = 10
        canLoadMoreNews = true
        // The Tbl repository is reset only if it was initialized, and the flag then forces a fresh
        // Tbl fetch.
        if (TblRepository.initialized) {
            TblRepository.reset()
            resetTaboola = true
        }
        links.clear()
        _uiState.update { it.copy(news = emptyList(), tblList = emptyList(), loading = true, error = null) }
        loadNews(context)
    }

    fun loadMoreData(context: Context) {
        if (_uiState.value.loading) return
        if (!canLoadMoreNews) return
        loadNews(context)
    }

    private suspend fun reloadContents(context: Context) {
        val titles = if (currentMode is NewsFeedMode.Both || currentMode is NewsFeedMode.CMMOnly) {
            // Cached news are reused for ten minutes after the last update of the language
            val cacheAge = System.currentTimeMillis() - loadLanguageTimestamp(context, languageCode)
            // Ten minutes in milliseconds, which is 600000; a timestamp of 0 makes the cache
            // always stale.
            if (cacheAge < 10 * 60 * 1000) {
                val cached = withContext(
                    Dispatchers.IO,
                    FeedViewModelXReloadContentsCmmNewsListCachedClosure(context, this@FeedViewModelX)
                )
                // An empty cache falls through to a network load from page zero.
                if (cached.isNotEmpty()) cached else { newsPage = 0; loadCmmNews(context) }
            } else {
                newsPage = 0
                val fresh = loadCmmNews(context)
                // If the network returns nothing, older stored news are used instead.
                if (fresh.isNotEmpty()) fresh
                else withContext(
                    Dispatchers.IO,
                    FeedViewModelXReloadContentsCmmNewsListFallbackClosure(context, this@FeedViewModelX)
                )
            }
        } else emptyList()

        val tbls = if (currentMode is NewsFeedMode.Both || currentMode is NewsFeedMode.TaboolaOnly) {
            // Integer division ties Tbl items to full tens of news: ratio 3 with 25 titles gives 3
            // * 2 = 6, and fewer than ten titles give 0.
            val target = if (currentMode is NewsFeedMode.Both) ratio * (titles.size / 10) else 10
            if (!resetTaboola) {
                val current = _uiState.value.tblList
                // Requests only the shortfall, capped at 20; a target of 6 with 4 held asks for 2.
                if (current.size < target) loadTaboolaItemsOnly(context, (target - current.size).coerceAtMost(20))
                else current
            } else {
                // Cleared before loading so later calls top up rather than refetch.
                resetTaboola = false
                loadTaboolaItemsOnly(context, target.coerceAtMost(20))
            }
        } else emptyList()

        updateLists(titles, tbls)
    }

    fun changeLanguage(context: Activity, lang: String) {
        val normalized = normalizeLanguageCode(lang)
        // A code that normalizes to the current one, such as "en_GB" while on "en", does nothing.
        if (normalized == languageCode) return

        // Set before launching so reloadContents reads the cache window of the new language.
        languageCode = normalized
        viewModelScope.launch {
            _uiState.update { it.copy(news = emptyList(), tblList = emptyList(), loading = true) }
            if (currentMode is NewsFeedMode.Both || currentMode is NewsFeedMode.TaboolaOnly) {
                // Tbl sources switch only if the new language is among the Tbl languages;
                // otherwise the Tbl list is just reloaded.
                val tbLang = NewsFeedConfig.getTaboolaLanguages().find { it.code == normalized }
                if (tbLang != null) {
                    resetTaboola = true
                    withContext(Dispatchers.IO, FeedViewModelXChangeLanguageClosure(context, tbLang))
                }
            }
            newsPage = 0
            reloadContents(context)
        }
    }

    /**
     * Returns true when config must be refreshed, leaving that to the caller with loading off.
     * Returns false after launching a reload.
     */
    fun resetSession(context: Context): Boolean {
        resetTaboola = true
        links.clear()
        return if (NewsFeedConfig.shouldUpdate()) {
            _uiState.update { it.copy(loading = false) }
            true
        } else {
            viewModelScope.launch {
                if (TblRepository.initialized) TblRepository.reset()
                reloadContents(context)
            }
            false
        }
    }

    fun onHide(context: Context) {
        _uiState.update { it.copy(news = emptyList(), tblList = emptyList(), loading = true) }
        // Records how many items were shown so far, derived from pages loaded.
        itemsTotal = newsPage * 10
        // Cache housekeeping; it deletes at most once a day.
        viewModelScope.launch { NewsApiRepository.deleteOldNewsInBg(context) }
    }

    private fun loadNews(context: Context, resetLoading: Boolean = true) {
        viewModelScope.launch(block = FeedViewModelXLoadNewsClosure(resetLoading, this, context))
    }

    internal suspend fun updateLists(titles: List<News>, tbls: List<NewsTbl>) {
        withContext(Dispatchers.Main) {
            // Deduplicates by id, then by heading, keeping the first occurrence, and then drops
            // news whose id string is blacklisted.
            val filteredTitles = titles
                .distinctBy { it.id }
                .distinctBy { it.heading }
                .filter { !isNewsBlacklisted(it.id.toString()) }
            _uiState.update { it.copy(news = filteredTitles, tblList = tbls, loading = false) }
        }
    }

    internal suspend fun loadTaboolaItemsOnly(context: Context, count: Int): List<NewsTbl> =
        withContext(Dispatchers.IO, FeedViewModelXLoadTaboolaItemsOnlyClosure(context, count))

    internal suspend fun loadCmmNews(context: Context): List<News> =
        withContext(Dispatchers.IO, FeedViewModelXLoadCmmNewsClosure(context, this))

    fun onNewsBind(newsTbl: NewsTbl) {
        // Marked items are ignored, and a URL already in links is not beaconed twice.
        if (newsTbl.marked) return
        val visibleUrl = newsTbl.visible
        if (visibleUrl in links) return
        links[visibleUrl] = -1
        sendBeacon(newsTbl)
    }

    private fun sendBeacon(item: NewsTbl) {
        val visibleUrl = item.visible
        links[visibleUrl] = 0
        viewModelScope.launch(block = FeedViewModelXSendBeaconClosure(visibleUrl, this, item))
    }

    fun updateVisible(items: List<NewsTbl>) {
        for (item in items) {
            val visibleUrl = item.visible
            // Retries only entries still at -1; those at 0 were already sent.
            if (visibleUrl in links && links[visibleUrl] == -1) sendBeacon(item)
        }
    }

    fun addBlacklistedToSharedPrefs(context: Context, newsId: String) {
        // Duplicates are skipped, and the whole set is rewritten as a copy, not the live set.
        if (blacklistedReportedNews.contains(newsId)) return
        blacklistedReportedNews.add(newsId)
        val sharedPreferences = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putStringSet("blacklisted_news", HashSet(blacklistedReportedNews))
        editor.apply()
    }

    fun loadBlacklistedFromSharedPrefs(context: Context) {
        val sharedPreferences = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        // Replaces the in-memory set so it mirrors exactly what is stored.
        blacklistedReportedNews.clear()
        val savedSet = sharedPreferences.getStringSet("blacklisted_news", emptySet())
        blacklistedReportedNews.addAll(savedSet ?: emptySet<String>())
    }

    fun isNewsBlacklisted(newsId: String): Boolean = newsId in blacklistedReportedNews

    fun saveTimestampByLCLastUpdate(context: Context) {
        // Timestamps are kept per language key, and nothing is written while no language is set.
        if (languageCode.isNotEmpty()) {
            val currentTime = System.currentTimeMillis()
            val sharedPreferences = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putLong("lang_timestamp_$languageCode", currentTime)
            editor.apply()
        }
    }

    /**
     * Returns 0 for a language never saved, which reloadContents treats as an expired cache.
     */
    fun loadLanguageTimestamp(context: Context, lang: String): Long {
        return context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
            .getLong("lang_timestamp_$lang", 0L)
    }

    fun showLoader(activity: Activity): AlertDialog {
        val view = activity.layoutInflater.inflate(R.layout.holder_content_loading, null)
        // The dialog cannot be cancelled by the user, so the caller must dismiss it.
        val dialog = AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
        dialog.show()
        return dialog
    }

    fun reportNews(activity: Activity, news: News, reasonId: Int, description: String? = null) {
        viewModelScope.launch(
            block = FeedViewModelXReportNewsClosure(reasonId, this, activity, news, description)
        )
    }

    fun loadReasons(activity: Activity, callback: (List<ReasonModel>) -> Unit = { }) {
        // Once loaded, reasons are reused, and the callback runs at once without a dialog.
        if (reasonMaps.isNotEmpty()) { callback(reasonMaps); return }
        viewModelScope.launch {
            val dialog = withContext(
                Dispatchers.Main,
                FeedViewModelXLoadReasonsDialogClosure(this@FeedViewModelX, activity)
            )
            try {
                val loaded = withContext(Dispatchers.IO, FeedViewModelXLoadReasonsClosure(activity))
                // The reasons are stored in reverse of the loaded order.
                reasonMaps = loaded.reversed().toMutableList()
                callback(reasonMaps)
            } catch (ex: Exception) {
                // On failure the callback is not called and only error is set; the finally block
                // still dismisses the loader.
                _uiState.update { it.copy(error = ex.message) }
            } finally {
                withContext(Dispatchers.Main, FeedViewModelXLoadReasonsDismissClosure(dialog))
            }
        }
    }

    private fun normalizeLanguageCode(code: String): String {
        // Splits on underscore and keeps the first segment; codes without one pass unchanged.
        return if ("_" in code) code.split("_").first() else code
    }

    fun log(message: String) { Log.d("FeedViewModel", message) }

    /**
     * True in TaboolaOnly or Both, the modes that load Tbl items.
     */
    fun hasTaboolaContent(): Boolean =
        currentMode is NewsFeedMode.TaboolaOnly || currentMode is NewsFeedMode.Both
}

/*
 * Serves theme entities by combining the local theme database, the remote API service and
 * per-theme flags kept in DyLocalPrefRepository. initLatestTime reads the newest stored theme time
 * into localLastTime. That value then decides whether local items are returned, is passed to
 * remote paging, and sets canLoadMore. Single-item lookups go remote-first when online and fall
 * back to the database. Listing queries serve page 1 from the database and later pages from the
 * API. Changed entities are pushed back into topItems through updateItem so shared lists show
 * current like, view and download flags.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.getSystemDefaultTheme
import com.welrovan.smart.android.dytheme.utils.getSystemTheme
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Theme-specific DyRepository. PlayStore themes are handled locally: they have no download size,
 * and liking or unliking them changes the stored like count without contacting the server.
 */
class DyThemeRepository : DyRepository<DyThemeEntity>() {
    /**
     * Newest theme time found in the database, or 0 when none is stored or initLatestTime has not
     * run yet; getLocalItems and isNoData treat 0 as "nothing local".
     */
    private var localLastTime = 0L

    /**
     * True only when no local timestamp is known and hasEmptyItems also reports no top, local or
     * remote items.
     */
    fun isNoData(): Boolean {
        return localLastTime == 0L && hasEmptyItems()
    }

    override suspend fun getTopItems(context: Context) = DyApiService.getTopThemes(context)

    /**
     * PlayStore themes return an empty string without asking the base class for a size.
     */
    override suspend fun getDownloadSize(context: Context, item: DyThemeEntity): String {
        if (item.themeType == ThemeType.PlayStore) {
            return ""
        }
        return super.getDownloadSize(context, item)
    }

    /**
     * The file is named by packageName inside the "theme" app directory, so two themes with the
     * same package name resolve to the same file.
     */
    override fun getDownloadFile(context: Context, item: DyThemeEntity): File {
        val dir = context.getAppDir("theme")
        return File(dir, item.packageName)
    }

    override suspend fun getDownloadUrlOnly(item: DyThemeEntity): String {
        return item.filePath.toThemeUrl()
    }

    /**
     * Prefers the URL returned by the download call; a null or empty result falls back to the
     * entity's stored filePath, and both pass through toThemeUrl.
     */
    override suspend fun getDownloadUrl(context: Context, item: DyThemeEntity): String {
        val url = DyApiService.downloadTheme(context, item.serverId, DyThemeRepositoryGetDownloadUrlUrlClosure())
        if (url.isNullOrEmpty().not()) {
            return url.toThemeUrl()
        }
        return item.filePath.toThemeUrl()
    }

    /**
     * Returns null after unliking, true after liking, and false when a non-PlayStore like cannot
     * be sent (offline, or the API returns null). Unliking a non-PlayStore theme only clears the
     * local flag and preference; its like count is neither decremented nor sent to the server.
     */
    override suspend fun likeItem(context: Context, item: DyThemeEntity): Boolean? {
        return if (item.isLiked) {
            item.isLiked = false
            if (item.themeType == ThemeType.PlayStore) {
                item.likes -= 1
                database.dyThemesDao().updateTheme(item)
            }
            updateItem(item)
            DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, false)
            null
        } else {
            if (item.themeType == ThemeType.PlayStore) {
                item.likes += 1
                database.dyThemesDao().updateTheme(item)
                item.isLiked = true
                updateItem(item)
                DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, true)
                true
            } else {
                if (context.isNetworkAvailable().not()) {
                    return false
                }
                // A null API result exits before any local state changes, so the count and flag
                // stay consistent with the server.
                DyApiService.likeTheme(context, item.serverId, DyThemeRepositoryLikeItemResultClosure())
                    ?: return false
                item.likes += 1
                item.isLiked = true
                updateItem(item)
                DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, true)
                true
            }
        }
    }

    /**
     * Empty only when all three sources are empty: no top items, and neither local nor remote
     * loading has completed.
     */
    override fun hasEmptyItems(): Boolean {
        return topItems.isEmpty()
                && localItemsLoaded.not()
                && remoteItemsLoaded.not()
    }

    /**
     * Updates the in-memory entity, then broadcasts the theme uuid locally so in-app listeners can
     * refresh that item.
     */
    override fun onDownloaded(context: Context, item: DyThemeEntity) {
        updateDownloaded(item)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(
            Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD")
                .putExtra("extra_id", item.uuid)
        )
    }

    /**
     * Tries keys in order. Keys starting with "_" or containing "." go to getTheme. Other keys of
     * 10 or more characters go to getThemeByUUID. If that finds nothing, numeric keys go to
     * getThemeByID, and a final getTheme is the last fallback. Example: "12345" skips the first
     * two branches, parses to 12345 and is looked up by ID. The view increments apply only to the
     * returned object; nothing here writes them back to the database.
     */
    private suspend fun getLocalItem(uniqueKey: String): DyThemeEntity? {
        val item = when {
            uniqueKey.startsWith("_") || uniqueKey.contains(".") -> {
                database.dyThemesDao().getTheme(uniqueKey)?.apply {
                    views = views.inc()
                }
            }

            uniqueKey.length >= 10 -> {
                database.dyThemesDao().getThemeByUUID(uniqueKey)?.apply {
                    views = views.inc()
                }
            }

            else -> {
                null
            }
        } ?: uniqueKey.toIntOrNull()?.let { themeId ->
            database.dyThemesDao().getThemeByID(themeId)?.apply {
                views = views.inc()
            }
        }
        return item ?: database.dyThemesDao().getTheme(uniqueKey)?.apply {
            views = views.inc()
        }
    }

    /**
     * When online and source is not "PlayStore", the remote theme is used, with a local lookup if
     * the API returns null. Offline or PlayStore requests go straight to the database.
     */
    override suspend fun getItem(context: Context, uniqueKey: String, source: String): DyThemeEntity? {
        checkInitDb(context)
        val item = if (context.isNetworkAvailable() && source != "PlayStore") {
            DyApiService.loadTheme(context, uniqueKey, source, DyThemeRepositoryGetItemThemeClosure())
                ?: getLocalItem(uniqueKey)
        } else {
            getLocalItem(uniqueKey)
        } ?: return null

        // Marks the theme viewed, reloads its liked and downloaded flags from preferences, and
        // syncs the result into topItems before the related entities are resolved.
        item.isViewed = true
        DyLocalPrefRepository.toggleViewed(context, TagType.Theme, item.id)
        item.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
        item.isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
        this@DyThemeRepository.updateItem(item)

        // The entity stores category, color and tag identifiers; these calls turn them into full
        // entity lists for display.
        val categories = item.categories
        item.categoriesList = database.dyCategoriesDao().getCategoriesList(categories, TagType.Theme)

        val colors = item.colors
        item.colorsList = database.dyColorsDao().getColorsList(colors, TagType.Theme)

        val tags = item.tags
        item.tagsList = database.dyTagsDao().getTagsList(tags, TagType.Theme)

        return item
    }

    /**
     * Enriches the base trending list. Each item gets its color entities, and the matching
     * database theme, when one exists, is attached along with its own colors. Items with no stored
     * theme keep theme unset.
     */
    override suspend fun loadTrending(context: Context): List<TrendingItem> {
        val trendList = loadTrending(context, TagType.Theme)
        if (trendList.isEmpty()) {
            return trendList
        }
        val themeDao = database.dyThemesDao()
        val colorDao = database.dyColorsDao()
        trendList.forEach { item ->
            item.colorsList = colorDao.getColorsList(item.colors, TagType.Theme)
            themeDao.getThemeByID(item.id)?.let { theme ->
                theme.colorsList = colorDao.getColorsList(theme.colors, TagType.Theme)
                item.theme = theme
            }
        }
        return trendList
    }

    override suspend fun getUpdatedLocalItem(uuid: String): DyThemeEntity? = database.dyThemesDao().getThemeByUUID(uuid)

    /**
     * Top colors are used only when there are more than four; with four or fewer (e.g. 4) the full
     * theme color list is returned instead.
     */
    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)
        val topList = database.dyColorsDao().getTopColors(TagType.Theme)
        if (topList.size > 4) {
            return topList
        }
        return database.dyColorsDao().getColors(TagType.Theme)
    }

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        checkInitDb(context)
        return database.dyCategoriesDao().getCategories(TagType.Theme)
    }

    /**
     * Same threshold as getColors: more than four top tags are needed before they replace the full
     * list.
     */
    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        val topTags = database.dyTagsDao().getTopTags(TagType.Theme)
        if (topTags.size > 4) {
            return topTags
        }
        return database.dyTagsDao().getTags(TagType.Theme)
    }

    /**
     * Replaces the topItems entry with the same id so lists holding topItems see the new flags.
     * Items not in topItems, or an empty topItems, are ignored.
     */
    override fun updateItem(item: DyThemeEntity) {
        if (topItems.isEmpty().not()) {
            topItems.indexOfFirst { it.id == item.id }.let { index ->
                if (index >= 0) {
                    topItems[index] = item
                }
            }
        }
    }

    /**
     * Changes only the in-memory entity and topItems; the download count is not written to the
     * database here.
     */
    override fun updateDownloaded(item: DyThemeEntity) {
        item.isDownloaded = true
        item.downloads += 1
        updateItem(item)
    }

    /**
     * A null latest time becomes 0. canLoadMore is true when either time is unknown or the server
     * time is newer. Example: pref 2000 and local 1500 give true; pref 1500 and local 2000 give
     * false.
     */
    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        checkInitDb(context)
        localLastTime = database.dyThemesDao().getLatestThemeTime() ?: 0
        logMessage(
            "Theme Last Time =>  " + localLastTime + "  :" + localLastTime.convertMillisToISO8601() + " " + localLastTime.convertMillisToISO8601()
                .parseTimeToMs() + " --server " + prefUpdatedTime + " : " + prefUpdatedTime.convertMillisToISO8601()
        )
        canLoadMore = prefUpdatedTime == 0L || localLastTime == 0L || prefUpdatedTime > localLastTime
    }

    /**
     * With no local timestamp, no database read is made. Otherwise themes are read via
     * getAllThemesFrom(localLastTime), and each gets its downloaded and liked flags from
     * preferences.
     */
    override suspend fun getLocalItems(context: Context): List<DyThemeEntity> {
        if (localLastTime == 0L) {
            return emptyList()
        }
        val items = database.dyThemesDao().getAllThemesFrom(localLastTime)
        for (item in items) {
            item.isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
            item.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
        }
        return items
    }

    /**
     * localLastTime is passed to the API along with the page, so remote paging depends on
     * initLatestTime having run first.
     */
    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: suspend (List<DyThemeEntity>, Int, String?) -> Unit) {
        DyApiService.getThemes(context, page, localLastTime, onDone)
    }

    override suspend fun loadRemoteMaster(context: Context): String? {
        return DyApiService.loadThemeMaster(context)
    }

    override suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit) {
        loadMasters(context, TagType.Theme, callback)
    }

    /**
     * Scores every other stored theme by shared attributes: 8 per common color, 7 per common tag
     * and 5 per common category. Example: 2 shared colors and 1 shared tag give 16 + 7 = 23.
     * Zero-score themes are dropped, and the rest are ordered with the given comparator before the
     * entities are returned.
     */
    override suspend fun loadRelatedItems(context: Context, item: DyThemeEntity): List<DyThemeEntity> {
        checkInitDb(context)
        return database.dyThemesDao().getAllThemes().asSequence()
            .filterNot { it.id == item.id }
            .associateWith { cur ->
                var match = 0
                match += (cur.colors.count { item.colors.contains(it) } * 8)
                match += (cur.tags.count { item.tags.contains(it) } * 7)
                match += (cur.categories.count { item.categories.contains(it) } * 5)
                match
            }.toList().filter { it.second > 0 }
            .sortedWith(DyThemeRepositoryLoadRelatedItemsInlinedSortedByDescendingClosure())
            .map { it.first }.toList()
    }

    /**
     * Pages after the first come straight from the API with no network check. Page 1 is built from
     * stored themes carrying the tag's remoteId, deduplicated by id, and returned as-is when
     * offline. Online, that list, the tag and the page are handed to the closure on the IO
     * dispatcher.
     */
    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByTypeId(context, QueryType.TAG, tag.remoteId, page)
        }
        checkInitDb(context)
        val list = database.dyThemesDao().getAllThemes().filter { it.tags.contains(tag.remoteId) }.distinctBy { it.id }
        if (context.isNetworkAvailable().not()) {
            return Pair(list, page)
        }
        return withContext(Dispatchers.IO, DyThemeRepositoryLoadRelatedByTagClosure(this, context, tag, list, page))
    }

    override suspend fun appendItems() {
    }

    override suspend fun checkShouldLoadMore(items: List<DyThemeEntity>) {
    }

    /**
     * Same page-1-local, later-pages-remote split as loadRelatedByTag, filtering stored themes on
     * the color's remoteId.
     */
    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByTypeId(context, QueryType.COLOR, color.remoteId, page)
        }
        checkInitDb(context)
        val list = database.dyThemesDao().getAllThemes().filter { it.colors.contains(color.remoteId) }.distinctBy { it.id }
        if (context.isNetworkAvailable().not()) {
            return Pair(list, page)
        }
        return withContext(Dispatchers.IO, DyThemeRepositoryLoadRelatedByColorClosure(this, context, color, list, page))
    }

    override suspend fun searchLocalItems(query: String): List<DyThemeEntity> {
        return database.dyThemesDao().searchThemes(query)
    }

    override suspend fun getAllCreators(context: Context): List<String> {
        checkInitDb(context)
        return database.dyThemesDao().getCreators()
    }

    /**
     * Same split as the tag and color variants, with the local list taken from themes stored under
     * this creator name.
     */
    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByAuthorName(context, creator, page)
        }
        checkInitDb(context)
        val list = database.dyThemesDao().getAllThemesByCreator(creator).distinctBy { it.id }
        if (context.isNetworkAvailable().not()) {
            return Pair(list, page)
        }
        return withContext(Dispatchers.IO, DyThemeRepositoryLoadRelatedByCreatorClosure(this, context, creator, page, list))
    }

    /**
     * A category with remoteId 24 always goes to getLatestThemes, or returns an empty page when
     * offline. Other categories need the network for pages after the first, which return empty
     * offline. Page 1 is filtered locally first.
     */
    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Pair<List<DyThemeEntity>, Int> {
        if (category.remoteId == 24) {
            if (context.isNetworkAvailable().not()) {
                return Pair(emptyList(), page)
            }
            return DyApiService.getLatestThemes(context, page)
        }
        if (page > 1) {
            if (context.isNetworkAvailable().not()) {
                return Pair(emptyList(), page)
            }
            return DyApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.remoteId, page)
        }
        checkInitDb(context)
        val list = database.dyThemesDao().getAllThemes().filter { it.categories.contains(category.remoteId) }.distinctBy { it.id }
        if (context.isNetworkAvailable().not()) {
            return Pair(list, page)
        }
        return withContext(Dispatchers.IO, DyThemeRepositoryLoadItemsByCategoryClosure(this, context, category, list, page))
    }

    override suspend fun searchQuery(context: Context, query: String, page: Int): Pair<List<DyThemeEntity>, Int> {
        return DyApiService.searchThemeQuery(context, query, page)
    }

    /**
     * Only themes found in the database for the recommended ids are marked presented. Ids with no
     * stored theme are neither returned nor marked.
     */
    override suspend fun loadRecommendedItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        val ids = DyLocalPrefRepository.loadRecommendedIds(context, TagType.Theme)
        if (ids.isEmpty()) {
            return emptyList()
        }
        val list = database.dyThemesDao().getAllThemesByIds(ids)
        if (list.isNotEmpty()) {
            DyLocalPrefRepository.markPresented(context, TagType.Theme, list.map { it.id })
        }
        return list
    }

    /**
     * Starts work on GlobalScope and returns at once; the launched job is not tied to the caller's
     * lifecycle or cancellation.
     */
    override fun loadPlayThemes(context: Context) {
        GlobalScope.launch(block = DyThemeRepositoryLoadPlayThemesClosure(context, this))
    }

    /**
     * Keeps categories with a count of at least 2, plus remoteId 24 regardless of its count.
     */
    override suspend fun getTopCategories(): List<DyCategoryEntity> {
        return database.dyCategoriesDao().getCategories(TagType.Theme).filter { it.count > 1 || it.remoteId == 24 }
    }

    /**
     * Refreshes flags on every stored theme and keeps the downloaded ones. When there are at least
     * two, they are sorted with a comparator built from the current icon pack.
     */
    override suspend fun loadDownloads(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        val dbList = database.dyThemesDao().getAllThemes().map { item ->
            item.apply {
                isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
            }
        }.filter { it.isDownloaded }.toMutableList()
        val iconPack = DyLocalPrefRepository.getIconPack(context.applicationContext)
        if (dbList.size > 1) {
            dbList.sortWith(DyThemeRepositoryLoadDownloadsInlinedSortByDescendingClosure(iconPack))
        }
        // The two system themes are inserted at positions 0 and 1 after sorting, so the result
        // always has at least two entries and they always lead the list.
        dbList.add(0, context.getSystemDefaultTheme())
        dbList.add(1, context.getSystemTheme())
        return dbList
    }

    /**
     * apply mutates each database entity in place, so the returned themes carry fresh downloaded
     * and liked flags; the wishlist membership itself is read from preferences.
     */
    override suspend fun loadWishlistItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        return database.dyThemesDao().getAllThemes()
            .map { item ->
                item.apply {
                    isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                    isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
                }
            }.filter {
                DyLocalPrefRepository.isInWishList(context, TagType.Theme, it.id)
            }.toMutableList()
    }

    /**
     * Liked state comes from preferences rather than the stored row, so only themes liked in
     * preferences are returned.
     */
    override suspend fun loadLikedItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        return database.dyThemesDao().getAllThemes()
            .map { item ->
                item.apply {
                    isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                    isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
                }
            }.filter { it.isLiked }.toMutableList()
    }

    companion object {

        /**
         * One shared repository object; getInstance returns this same instance, so topItems and
         * localLastTime are shared by every caller.
         */
        @JvmField
        val instance: IDyRepository<DyThemeEntity> = DyThemeRepository()

        fun getInstance(): IDyRepository<DyThemeEntity> = instance
    }
}

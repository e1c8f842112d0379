/*
 * Supplies the wallpaper data for the dynamic-theme screens by combining the inherited local
 * database, flags stored through DyLocalPrefRepository, and network calls through DyApiService.
 * Detail loads and list queries decorate database or API entities in place with their viewed,
 * downloaded and liked flags, then push them into the inherited top-item list through updateItem
 * so that cached copies match. initLatestTime must run before getLocalItems and loadRemoteItems,
 * because both read the localLastTime it stores. The related-by-tag, color, creator and category
 * queries answer page 1 from the local table, hand off to an IO closure when online, and send
 * later pages to the API.
 */
package com.welrovan.smart.android.dytheme.repository

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import java.io.File
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DyWallpaperRepository : DyRepository<DyWallpaperEntity>() {
    /**
     * Newest wallpaper time found in the local table, set only by initLatestTime; 0 means none is
     * known, and getLocalItems then returns nothing.
     */
    private var localLastTime: Long = 0L

    override fun getDownloadFile(
        context: Context,
        item: DyWallpaperEntity
    ): File {
        // Each wallpaper gets its own folder named by uuid; mkdirs creates it when missing, and
        // its result is not checked when the folder already exists.
        val dir = context.getAppDir("wallpaper")
        val wallDir = File(dir, item.uuid).apply {
            this.mkdirs()
        }

        // The file name is fixed, so a repeat download for the same uuid targets the same path.
        return File(wallDir, "wallpaper.jpg")
    }

    override suspend fun getDownloadSize(
        context: Context,
        item: DyWallpaperEntity
    ): String {
        // A readable size is given only for a downloaded item whose file exists and is non-empty;
        // every other case falls through to the base implementation.
        if (item.isDownloaded) {
            val file = getDownloadFile(context, item)
            if (file.exists()) {
                val size = file.length()
                if (size > 0) {
                    val units = arrayOf("B", "KB", "MB", "GB", "TB")
                    // The integer part of log base 1024 picks the unit, e.g. 1536 bytes gives
                    // 1.058, so group 1 and "1.50 KB"; 500 bytes gives group 0 and "500.00 B".
                    val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
                    return String.format(
                        Locale.ENGLISH,
                        "%.2f %s",
                        size / 1024.0.pow(digitGroups.toDouble()), units[digitGroups]
                    )
                }
            }
        }
        return super.getDownloadSize(context, item)
    }
    override suspend fun getDownloadUrlOnly(item: DyWallpaperEntity): String {
        return item.filePath.toWallpaperUrl()
    }

    override suspend fun getDownloadUrl(
        context: Context,
        item: DyWallpaperEntity
    ): String {
        // The path returned by the API is preferred; a null or empty result falls back to the
        // entity's stored filePath, and both go through toWallpaperUrl.
        return DyApiService.downloadWallpaper(
            context,
            item.serverId,
            DyWallpaperRepositoryGetDownloadUrlUrlClosure()
        ).takeIf { !it.isNullOrEmpty() }?.toWallpaperUrl() ?: item.filePath.toWallpaperUrl()
    }

    override suspend fun getUpdatedLocalItem(uuid: String): DyWallpaperEntity? {
        return database.dyWallpapersDao().getWallpaperByUUID(uuid)
    }

    override suspend fun loadTrending(context: Context): List<TrendingItem> {
        // Delegates to the base overload for the Wallpaper tag type; an empty result returns at
        // once without opening any DAO.
        val items = loadTrending(context, TagType.Wallpaper)
        if (items.isEmpty()) {
            return items
        }

        val wallpaperDao = database.dyWallpapersDao()
        val colors = database.dyColorsDao()

        // Each trending item gets its color entities resolved, and its wallpaper field is filled
        // only when a row with the same id exists; otherwise the field is left unchanged.
        items.forEach { trendingItem: TrendingItem ->
            trendingItem.colorsList = colors.getColorsList(trendingItem.colors, TagType.Wallpaper)
            wallpaperDao.getWallpaperByID(trendingItem.id)?.let {
                trendingItem.wallpaper = it
            }
        }


        return items
    }




    override suspend fun loadRecommendedItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        // No recommended ids in preferences means no database query is made.
        val recommendedIds = DyLocalPrefRepository.loadRecommendedIds(context, TagType.Wallpaper)
        if (recommendedIds.isEmpty()) {
            return emptyList()
        }
        val dao = database.dyWallpapersDao()
        return dao.getAllWallpapersByIds(recommendedIds)
    }

    override suspend fun getTopItems(context: Context): List<DyWallpaperEntity> {
        return DyApiService.getTopWallpaper(context)
    }

    override suspend fun appendItems() {

    }

    override fun hasEmptyItems(): Boolean {
        // The list counts as empty only when no top items are cached and neither the remote nor
        // the local load has been flagged.
        return getAllTopItems().isEmpty() && !remoteItemsLoaded && !localItemsLoaded
    }


    override suspend fun getItem(
        context: Context,
        uniqueKey: String,
        source: String
    ): DyWallpaperEntity? {
        checkInitDb(context)

        // Online, the API result is used if it casts to DyWallpaperEntity; a null or other result
        // falls back to the database row. Offline, only the database is read. The views bump
        // applies only to the database copy.
        val wallpaper = if (context.isNetworkAvailable()) {
            DyApiService.loadWallpaper(
                context,
                uniqueKey,
                source,
                DyWallpaperRepositoryGetItemWallpaperClosure()
            ).let {
                it as? DyWallpaperEntity
            } ?: database.dyWallpapersDao().getWallpaper(uniqueKey)?.apply {
                this.views += 1
            }
        } else {
            Log.e("ID=>", uniqueKey)
            database.dyWallpapersDao().getWallpaper(uniqueKey)?.apply {
                this.views += 1
            }
        }

        if (wallpaper == null) {
            return null
        }
        // The viewed flag is set on the entity and also recorded in preferences, so later list
        // loads can see it.
        wallpaper.isViwed = true

        DyLocalPrefRepository.toggleViewed(context, TagType.Wallpaper, wallpaper.id)

        wallpaper.isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(
            context,
            wallpaper.uuid
        )

        wallpaper.isLiked = DyLocalPrefRepository.isLiked(
            context,
            TagType.Wallpaper,
            wallpaper.id
        )

        // The cached top item is replaced by this same object, so the category, color and tag
        // lists assigned below are visible through the cache too.
        updateItem(wallpaper)

        val categoriesDao = database.dyCategoriesDao()
        wallpaper.categoriesList =
            categoriesDao.getCategoriesList(wallpaper.categories, TagType.Wallpaper)

        val colorsDao = database.dyColorsDao()
        wallpaper.colorsList = colorsDao.getColorsList(wallpaper.colors, TagType.Wallpaper)

        val tagsDao = database.dyTagsDao()
        wallpaper.tagsList = tagsDao.getTagsList(wallpaper.tags, TagType.Wallpaper)

        return wallpaper
    }

    override fun onDownloaded(context: Context, item: DyWallpaperEntity) {
        // The item is marked downloaded and its count raised before the local broadcast, so
        // in-process receivers that react to the uuid extra see the updated state.
        updateDownloaded(item)
        LocalBroadcastManager.getInstance(context).sendBroadcast (
            Intent("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD")
                .putExtra("extra_id",item.uuid)
        )
    }


    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)

        val topColors = database.dyColorsDao().getTopColors(TagType.Wallpaper)
        // Top colors are used only when there are more than four, e.g. exactly four top colors
        // fall back to the full color list.
        if (topColors.size > 4) {
            return topColors
        }

        return database.dyColorsDao().getColors(TagType.Wallpaper)
    }

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        return database.dyCategoriesDao().getCategories(TagType.Wallpaper)
    }

    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        val trendings = database.dyTagsDao().getTopTags(TagType.Wallpaper)
        if (trendings.size > 4) {
            return trendings
        }

        return database.dyTagsDao().getTags(TagType.Wallpaper)
    }

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        checkInitDb(context)
        // A null from the DAO, as when the table is empty, is stored as 0.
        localLastTime = database.dyWallpapersDao().getLatestWallpaperTime() ?: 0L
        logMessage(
            "Wallpaper Last Time =>  " + localLastTime +
                    "  :${localLastTime.convertMillisToISO8601()}" +
                    " --server $prefUpdatedTime : ${prefUpdatedTime.convertMillisToISO8601()}"
        )
        // More can be loaded when either time is unknown; otherwise only when the server time is
        // newer, e.g. server 2000 against local 1500 gives true, and equal times give false.
        canLoadMore = if (prefUpdatedTime == 0L) {
            true
        } else if (localLastTime == 0L) {
            true
        } else prefUpdatedTime > localLastTime
    }


    override suspend fun searchLocalItems(query: String): List<DyWallpaperEntity> {
        return database.dyWallpapersDao().searchWallpapers(query)
    }

    override suspend fun getLocalItems(context: Context): List<DyWallpaperEntity> {
        if (localLastTime == 0L) {
            return listOf()
        }
        // Flags are set in place on each returned entity from preferences before the list is
        // returned.
        val items = database.dyWallpapersDao().getAllWallpapersFrom(localLastTime)

        items.forEach { item ->
            item.isDownloaded =
                DyLocalPrefRepository.isDownloadedWallpaper(context, item.uuid)
            item.isLiked = DyLocalPrefRepository.isLiked(
                context,
                TagType.Wallpaper,
                item.id
            )
        }

        return items
    }

    override suspend fun loadRemoteItems(
        context: Context,
        page: Int,
        onDone: suspend (List<DyWallpaperEntity>, Int, String?) -> Unit
    ) {
        // localLastTime is passed to the API along with the page; results arrive through onDone
        // rather than as a return value.
        DyApiService.getWallpapers(context, page, localLastTime, onDone)
    }

    override suspend fun checkShouldLoadMore(items: List<DyWallpaperEntity>) {

    }

    override suspend fun loadRemoteMaster(context: Context): String? {
        return DyApiService.loadWallpaperMaster(context)
    }

    override suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit) {
        loadMasters(context, TagType.Wallpaper, callback)
    }

    override suspend fun loadRelatedItems(
        context: Context,
        item: DyWallpaperEntity
    ): List<DyWallpaperEntity> {
        checkInitDb(context)
        // The item itself is left out by id, so it never appears in its own related list.
        val items = database.dyWallpapersDao().getAllWallpapers()
        val mutatedList = mutableListOf<DyWallpaperEntity>().apply {
            items.forEach { i ->
                if (i.id != item.id) {
                    this.add(i)
                }
            }
        }

        // The score counts shared entries weighted 8 per color, 7 per tag and 5 per category, e.g.
        // one shared color and two shared tags score 8 + 14 = 22.
        val categoryScoresMap = mutatedList.associateWith  { wallpaper ->
            val colorScore = wallpaper.colors.count { it in item.colors } * 8
            val tagScore = wallpaper.tags.count { it in item.tags } * 7
            val categoryScore = wallpaper.categories.count { it in item.categories } * 5

             colorScore + tagScore + categoryScore
        }

        // Items with no overlap (score 0) are dropped, and the rest are ordered by the comparator
        // closure before the scores are discarded.
        return  categoryScoresMap.toList().filter {
            (_,similarityScore) -> similarityScore > 0
        }.sortedWith(
            DyWallpaperRepositoryLoadRelatedItemsInlinedSortedByDescendingClosure()
        ).map { (wallpaper,_) ->
            wallpaper
        }.toList()
    }


    override suspend fun loadRelatedByTag(
        context: Context,
        tag: DyTagsEntity,
        page: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        // Pages after the first go straight to the API with no network check; only page 1 is built
        // locally.
        if (page > 1) {
            return DyApiService.getWallpapersByTypeId(context, QueryType.TAG, tag.remoteId, page)
        }
        checkInitDb(context)
        // Page 1 holds local wallpapers whose tag list contains the tag's remoteId, deduplicated
        // by id.
        val related = database.dyWallpapersDao().getAllWallpapers().filter {
            it.tags.contains(tag.remoteId)
        }.distinctBy {
            it.id
        }


        // Offline, the local list is returned with the page number unchanged; online, the IO
        // closure receives it along with the tag and page.
        if (!context.isNetworkAvailable()) {
            return related to page
        }

        return withContext(
            Dispatchers.IO,
            DyWallpaperRepositoryLoadRelatedByTagClosure(this, context, tag, related, page)
        )
    }

    override suspend fun loadRelatedByColor(
        context: Context,
        color: DyColorsEntity,
        page: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        // Follows the same page rule as loadRelatedByTag, with the color's remoteId matched
        // against each wallpaper's colors.
        if (page > 1) {
            return DyApiService.getWallpapersByTypeId(context, QueryType.COLOR, color.remoteId, page)
        }
        checkInitDb(context)
        val related = database.dyWallpapersDao().getAllWallpapers().filter {
            it.colors.contains(color.remoteId)
        }.distinctBy {
            it.id
        }

        if (!context.isNetworkAvailable()) {
            return related to page
        }
        return withContext(
            Dispatchers.IO,
            DyWallpaperRepositoryLoadRelatedByColorClosure(this, color, related, context, page)
        )
    }

    override suspend fun getAllCreators(context: Context): List<String> {
        checkInitDb(context)
        return database.dyWallpapersDao().getCreators()
    }

    override suspend fun loadRelatedByCreator(
        context: Context,
        creator: String,
        page: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        // Later pages query the API by author name; page 1 uses the DAO's creator query,
        // deduplicated by id.
        if (page > 1) {
            return DyApiService.getWallpapersByAuthorName(context, creator, page)
        }
        checkInitDb(context)
        val related =
            database.dyWallpapersDao().getAllWallpapersByCreator(creator).distinctBy {
                it.id
            }


        if (!context.isNetworkAvailable()) {
            return related to page
        }
        return withContext(
            Dispatchers.IO,
            DyWallpaperRepositoryLoadRelatedByCreatorClosure(this, context, creator, page, related)
        )
    }

    override suspend fun loadItemsByCategory(
        context: Context,
        category: DyCategoryEntity,
        page: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        // This category is always fetched remotely, at every page; offline it yields an empty list
        // while keeping the page number.
        if(category.remoteId == 16){
            // latest
            if (!context.isNetworkAvailable()) {
                return emptyList<DyWallpaperEntity>() to page
            }
            return DyApiService.getLatestWallpapers(context, page)
        }
        // Unlike the tag and color variants, later category pages check the network first and
        // return an empty list when offline.
        if (page > 1) {
            if (!context.isNetworkAvailable()) {
                return emptyList<DyWallpaperEntity>() to page
            }
            return DyApiService.getWallpapersByTypeId(context, QueryType.CATEGORY, category.remoteId, page)
        }
        checkInitDb(context)
        val related = database.dyWallpapersDao().getAllWallpapers().filter {
            it.categories.contains(category.remoteId)
        }.distinctBy {
            it.id
        }

        if (!context.isNetworkAvailable()) {
            return related to page
        }

        return withContext(
            Dispatchers.IO,
            DyWallpaperRepositoryLoadItemsByCategoryClosure(this, context, category, related, page)
        )
    }

    override suspend fun searchQuery(
        context: Context,
        query: String,
        page: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        return DyApiService.searchWallpaperQuery(context, query, page)
    }

    override suspend fun getTopCategories(): List<DyCategoryEntity> {
        return database.dyCategoriesDao().getCategories(TagType.Wallpaper)
            .filter { it.count > 1 || it.remoteId == 16 }
    }

    protected override fun updateItem(item: DyWallpaperEntity) {
        val source = getAllTopItems()
        if (source.isEmpty()) {
            return
        }
        // Only the first index with a matching id is recorded, and that slot is replaced in place;
        // the call does nothing when the cache is empty or has no match.
        var index = -1
        source.forEachIndexed { ind, wallpaper ->
            if (index < 0 && wallpaper.id == item.id) {
                index = ind
            }
        }
        if (index >= 0) {
            source[index] = item
        }
    }
    protected override fun updateDownloaded(item: DyWallpaperEntity) {
        // The downloads count rises by one each time this runs, so a repeat call counts again.
        item.isDownloaded = true
        item.downloads = item.downloads.inc()
        updateItem(item)
    }

    override suspend fun likeItem(context: Context, item: DyWallpaperEntity): Boolean? {
        // Unliking is local only and returns null; liking needs the network and a non-empty API
        // result, returns true after updating the count, cache and preferences, and returns false
        // when offline or when the call fails.
        if (item.isLiked) {
            item.isLiked = false

            updateItem(item)

            DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, false)
        } else {
            if (!context.isNetworkAvailable()) {
                return false
            }

            DyApiService.likeWallpaper(context, item.serverId, DyWallpaperRepositoryLikeItemResultClosure())
                .takeIf { !it.isNullOrEmpty() }?.let {
                    item.likes += 1
                    item.isLiked = true

                    updateItem(item)
                    DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, true)
                    return true
                }

            return false
        }

        return null
    }


    override suspend fun loadDownloads(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)

        // the system wallpaper id is only available from API 24 on; older versions stay unsorted
        val setWa = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WallpaperManager.getInstance(context.applicationContext).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        } else {
            null
        }

        // Flags are written in place onto every database entity before the list is filtered down
        // to downloaded ones.
        val downloads = database.dyWallpapersDao().getAllWallpapers().map { wallpaper ->
             wallpaper.apply {
                this.isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                    context,
                    this.uuid
                )
                this.isLiked = DyLocalPrefRepository.isLiked(
                    context,
                    TagType.Wallpaper,
                    this.id
                )
            }

        }.filter {
            it.isDownloaded
        }

        // Without a system wallpaper id, downloads keep the DAO's order; otherwise the comparator
        // closure receives the context and that id.
        if (setWa == null) {
            return downloads
        }
        return downloads.sortedWith(
            DyWallpaperRepositoryLoadDownloadsInlinedSortedByDescendingClosure(context, setWa)
        )

    }

    override suspend fun loadWishlistItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        // Both flags are refreshed on every row, then wishlist membership is read from preferences
        // for each row.
        return database.dyWallpapersDao().getAllWallpapers().map { item ->
            item.apply {
                this.isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                    context,
                    this.uuid
                )
                this.isLiked = DyLocalPrefRepository.isLiked(
                    context,
                    TagType.Wallpaper,
                    this.id
                )
            }
        }.filter {
            DyLocalPrefRepository.isInWishList(context, TagType.Wallpaper, it.id)
        }
    }

    override suspend fun loadLikedItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        // The isLiked value just refreshed from preferences is the value the filter keeps.
        return database.dyWallpapersDao().getAllWallpapers().map { item ->
            item.apply {
                this.isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                    context,
                    this.uuid
                )
                this.isLiked = DyLocalPrefRepository.isLiked(
                    context,
                    TagType.Wallpaper,
                    this.id
                )
            }
        }.filter {
            it.isLiked
        }
    }

    companion object {
        private const val LOG_TAG = "DyWallpaperRepository"

        /**
         * Returns the single eagerly created instance, typed as the interface.
         */
        fun getInstance(): IDyRepository<DyWallpaperEntity> {
            return instance
        }

        @JvmField
        val instance: IDyRepository<DyWallpaperEntity> = DyWallpaperRepository()
    }
}

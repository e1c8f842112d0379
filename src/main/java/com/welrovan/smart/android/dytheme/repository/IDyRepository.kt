/*
 * Defines what a repository for an item type T must provide. Bulk and master-data loads report
 * through suspend callbacks. Other methods look up tags, categories, colors and creators, or
 * return liked, wishlist, related, recommended, trending and downloaded items. Paged queries take
 * a page number and return a Pair of items and an Int. Synchronous state checks and an in-memory
 * top-item list sit beside the suspend loaders, and keyed update observers plus dispose cover the
 * lifecycle.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem

import java.io.File

interface IDyRepository<T> {
    /**
     * The callback gets a list plus a Boolean and is itself suspending, so implementations must
     * call it from coroutine code.
     */
    suspend fun loadItems(context: Context, callback: suspend (List<T>, Boolean) -> Unit)
    suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit)
    suspend fun getTags(context: Context): List<DyTagsEntity>
    suspend fun getCategories(context: Context): List<DyCategoryEntity>
    suspend fun getColors(context: Context): List<DyColorsEntity>
    suspend fun getAllCreators(context: Context): List<String>
    /**
     * The nullable Boolean gives callers three outcomes to handle: true, false or null.
     */
    suspend fun likeItem(context: Context, item: T): Boolean?
    suspend fun loadLikedItems(context: Context): List<T>
    suspend fun loadWishlistItems(context: Context): List<T>
    suspend fun loadRelatedItems(context: Context, item: T): List<T>
    suspend fun loadRecommendedItems(context: Context): List<T>
    suspend fun loadTrending(context: Context): List<TrendingItem>
    suspend fun loadDownloads(context: Context): List<T>
    /**
     * The Pair's first element holds the items for the requested page and its second is an Int
     * returned alongside them.
     */
    suspend fun loadItemsByCategory(
        context: Context,
        category: DyCategoryEntity,
        page: Int
    ): Pair<List<T>, Int>
    suspend fun getItem(context: Context, uniqueKey: String, source: String): T?
    suspend fun searchQuery(context: Context, query: String, page: Int): Pair<List<T>, Int>
    fun canLoadMoreItem(): Boolean
    fun hasEmptyItems(): Boolean
    fun isLoading(): Boolean
    suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Pair<List<T>, Int>
    suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Pair<List<T>, Int>
    suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Pair<List<T>, Int>
    fun getAllTopItems(): List<T>
    fun setTopItems(topItems: List<T>)
    suspend fun getLocalItems(context: Context): List<T>
    suspend fun searchLocalItems(query: String): List<T>
    suspend fun getUpdatedLocalItem(uuid: String): T?
    suspend fun getTopCategories(): List<DyCategoryEntity>

    // download
    fun getStorageUrl(): String
    suspend fun getDownloadSize(context: Context, item: T): String
    fun getDownloadFile(context: Context, item: T): File
    /**
     * Results arrive only through the callbacks; onDone pairs a success flag with a nullable File,
     * so callers should check the flag before touching the file.
     */
    fun download(context: Context, item: T, extractFile: Boolean, onProgress:(progress:Int)->Unit, onDone: (success: Boolean, file: File?)->Unit)
    /**
     * The String key is what deAttachObserver later uses to drop this registration.
     */
    fun attachObserver(key:String,obs: RxUpdateObserver)
    fun deAttachObserver(key:String)
    fun dispose(clearTop:Boolean)
}

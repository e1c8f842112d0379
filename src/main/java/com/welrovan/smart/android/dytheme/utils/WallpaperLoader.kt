/*
 * Collects the user's downloaded themes and wallpapers on the IO dispatcher and hands them to a
 * listener on the main thread. Some themes are read from stored files, others from another
 * package's Resources through the drawable-id and bitmap helpers. Separately, interaction history
 * is ranked by weighted, time-windowed scores to pick recommended ids.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository

import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object WallpaperLoader {

    /**
     * The first list holds file-backed wallpapers and the second holds package-resource
     * wallpapers; it is invoked on Dispatchers.Main.
     */
    interface WallpaperLoaderListener {
        fun onLoaded(items: List<DyWallpaper>, resources: List<WallpaperResource>)
    }

    /**
     * Suspends while the closure runs on Dispatchers.IO, so it must be called from a coroutine.
     */
    suspend fun loadFonts(context: Context): List<FontResource> =
        withContext(Dispatchers.IO, WallpaperLoaderLoadFontsClosure(context))

    fun loadDownloadsThemesInForeground(
        context: Context,
        callbackItem: WallpaperLoaderListener,
    ) {
        // The job runs in GlobalScope, so it is not tied to any lifecycle. Because the outer catch
        // swallows errors, the listener is still called with whatever was collected before a
        // failure.
        GlobalScope.launch(Dispatchers.IO) {
            val items = mutableListOf<DyWallpaper>()
            val resources = mutableListOf<WallpaperResource>()

            try {
                val pm = context.packageManager

                DyThemeRepository.getInstance().loadDownloads(context).forEach {
                    // A DyTheme entry is listed only when a stored wallpaper file exists. Its
                    // thumb path falls back to the entry's own thumb when no local thumb file is
                    // found.
                    if (it.themeType == ThemeType.DyTheme) {
                        val wallpaperFile =
                            DyLocalPrefRepository.getDownloadedThemeWallpaper(context, it.packageName)
                        val wallpaperThumb =
                            DyLocalPrefRepository.getDownloadedThemeWallpaperThumb(context, it.packageName)
                        if (wallpaperFile != null) {
                            items.add(
                                DyWallpaper(
                                    it.packageName,
                                    it.name,
                                    wallpaperFile,
                                    wallpaperThumb?.absolutePath ?: it.thumb,
                                ),
                            )
                        }
                        return@forEach
                    }

                    try {
                        // Entries whose id is -1 are skipped before any package lookup.
                        if (it.id == -1) return@forEach

                        val resourceForPack = pm.getResourcesForApplication(it.packageName)

                        val wallpaperId =
                            getDrawableId(resourceForPack, it.packageName, "single_wallpaper")
                        val wallpaperThumbId =
                            getDrawableId(resourceForPack, it.packageName, "single_wallpaper_thumb")
                        // Both a decodable thumb and a nonzero wallpaper id are required. A
                        // failure for one package is caught below, so the remaining entries still
                        // load.
                        val wallpaperThumb =
                            getBitmap(resourceForPack, wallpaperThumbId) ?: return@forEach

                        if (wallpaperId == 0) return@forEach

                        resources.add(
                            WallpaperResource(
                                it.packageName,
                                it.name,
                                resourceForPack,
                                wallpaperThumb,
                                wallpaperId,
                            ),
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Wallpapers with no local file are skipped through the null return from the
                // lambda. The result of map is discarded, and only the additions to items matter.
                DyWallpaperRepository.getInstance().loadDownloads(context).map {
                    val wallpaper = DyLocalPrefRepository.getDownloadedWallpaperFile(context, it.uuid) ?: return@map null
                    items.add(DyWallpaper(it.uuid, it.name, wallpaper, it.thumb.toWallpaperUrl()))
                }
            } catch (e: Exception) {
            }

            withContext(Dispatchers.Main) {
                callbackItem.onLoaded(items, resources)
            }
        }
    }

    /**
     * Returns 0 when res is null or neither lookup finds the drawable. The second lookup retries
     * with the fully qualified "pack:drawable/name" form.
     */
    fun getDrawableId(res: Resources?, pack: String, name: String): Int {
        if (res == null) return 0
        val selectedIconId = res.getIdentifier(name, "drawable", pack)
        return if (selectedIconId > 0) {
            selectedIconId
        } else {
            res.getIdentifier("$pack:drawable/$name", null, null)
        }
    }

    /**
     * Returns null for id 0 or when opening or decoding throws. The finally block closes the
     * stream on every path, including the early return.
     */
    fun getBitmap(resource: Resources, resId: Int): Bitmap? {
        var inStream: InputStream? = null
        try {
            if (resId == 0) return null
            inStream = resource.openRawResource(resId)
            return BitmapFactory.decodeStream(inStream)
        } catch (e: Exception) {
        } finally {
            Utils.closeSilently(inStream)
        }
        return null
    }

    /**
     * Sums weights for this id's interactions inside the window: viewed 1, liked 3, wishlisted 5,
     * and any other type 0. For example, one view plus one like in range gives 4.
     */
    private fun calculateScore(
        wallpaperId: Int,
        userHistory: List<UserInteraction>,
        daysSinceLastInteraction: Int,
    ): Int {
        val currentTime = System.currentTimeMillis()
        return userHistory.filter {
            it.localId == wallpaperId && (currentTime - it.timestamp) / 86400000 <= daysSinceLastInteraction
        }.sumOf {
            when (it.interactionType) {
                InteractionType.VIEWED -> 1
                InteractionType.LIKED -> 3
                InteractionType.WISHLISTED -> 5
                else -> 0
            }.toInt()
        }
    }

    fun recommendInteractions(
        userHistory: List<UserInteraction>,
        numRecommendations: Int = 5,
        daysSinceLastInteraction: Int = 7,
    ): List<Int> {
        // distinct keeps first-occurrence order, which later decides how ties are ordered.
        val allItems = userHistory.map { it.localId }.distinct()

        // Ids with a score of 0 are dropped, so only items with in-window interactions remain.
        var scores = allItems.mapNotNull { wallpaperId ->
            val score = calculateScore(wallpaperId, userHistory, daysSinceLastInteraction)
            if (score > 0) wallpaperId to score else null
        }

        // Nothing scored in the recent window, so widen it to 300 days
        if (scores.isEmpty()) {
            scores = allItems.mapNotNull { wallpaperId ->
                val score = calculateScore(wallpaperId, userHistory, 300)
                if (score > 0) wallpaperId to score else null
            }
        }

        if (scores.size > 1) {
            // sortedByDescending is stable, so equal scores keep their first-seen order.
            scores = scores.sortedByDescending { it.second }
        }

        // Returns fewer than numRecommendations ids when fewer items scored, and an empty list for
        // empty history.
        return scores.take(numRecommendations).map { it.first }
    }
}

/*
 * Suspend callback object for a wallpaper item, with no done check. A campaign equal to "apply"
 * sets the item through ApplyWallpaper with an empty completion block. Any other campaign, null
 * included, opens the wallpaper detail screen.
 */
package com.welrovan.smart.android.dytheme

import androidx.fragment.app.FragmentActivity

import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper

import kotlinx.coroutines.CoroutineScope

/** Callback được gọi khi InstallReferrer done. */
internal class DynamicThemesActivityCompanionHandleReferrerWallpaperClosure(
    private val campaign: String?,
    private val activity: FragmentActivity,
    private val item: DyWallpaperEntity,
    private val content: String,
    private val source: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if ("apply" == campaign) {
            ApplyWallpaper.setWallpaper(activity, item) {}
        } else {
            DyWallpaperDetailActivity.start(activity, content, source)
        }
    }
}

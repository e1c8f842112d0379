/*
 * Wallpaper detail view model built on the wallpaper repository instance. Like changes set
 * itemModel directly. Size changes post itemModel and then broadcast the wallpaper's uuid within
 * the app.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository

class DyWallpaperDetailVM :
    DyDetailViewModel<DyWallpaperEntity>(DyWallpaperRepository.getInstance()) {

    override fun updateLike(like: Boolean, data: DyWallpaperEntity) {
        data.isLiked = like
        // setValue runs at once and must be called on the main thread, unlike postValue below.
        itemModel.value = data
    }

    override fun updateSize(context: Context, size: String, data: DyWallpaperEntity) {
        data.fileSizeFormatted = size
        itemModel.postValue(data)
        // The local broadcast carries the uuid under extra_id so that in-process receivers can
        // refresh that wallpaper.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE").putExtra(
                "extra_id",
                data.uuid
            )
        )
    }
}

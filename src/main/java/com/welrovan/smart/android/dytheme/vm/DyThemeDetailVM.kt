/*
 * Writes size and like results into the theme entity and republishes it through itemModel. A size
 * update also sends a local broadcast carrying the theme's uuid.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository

class DyThemeDetailVM : DyDetailViewModel<DyThemeEntity>(DyThemeRepository.getInstance()) {
    override fun updateLike(like: Boolean, data: DyThemeEntity) {
        data.isLiked = like
        // updateLike is called inside viewModelScope, which runs on the main thread, so setting
        // the value directly is allowed here.
        itemModel.value = data
    }

    override fun updateSize(context: Context, size: String, data: DyThemeEntity) {
        data.fileSizeFormatted = size
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(
                Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_UPDATE")
                    .putExtra("extra_id", data.uuid)
            )
        itemModel.postValue(data)
    }
}

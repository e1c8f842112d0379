/*
 * Callback that, given a DyWallpaperEntity, replaces the entry under itemKey in the activity's
 * DyWallpaperAdapter.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.adapter.DyWallpaperAdapter
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

internal class DySearchThemeActivityWallpaperUpdateClosure(
    private val activity: DySearchThemeActivity,
    private val itemKey: String
) :
    Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        // Null and other types are skipped; otherwise recyclerAdapter must be a
        // DyWallpaperAdapter, or the cast throws.
        if (p1 is DyWallpaperEntity) {
            (activity.recyclerAdapter as DyWallpaperAdapter).updateItem(itemKey, p1)
        }
    }

}

/*
 * Holds a fixed wallpaper list as a suspending CoroutineScope function; invoking it hands the list
 * to the fragment's wallpaper adapter through setItems.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import kotlinx.coroutines.CoroutineScope

class DyDownloadFragmentReloadWallpapersClosure(
    private val fragment: DyDownloadFragment,
    private val items: List<DyWallpaperEntity>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.recyclerAdapterWall.setItems(items)
    }
}

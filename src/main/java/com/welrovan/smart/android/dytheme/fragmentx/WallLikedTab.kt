/*
 * Configures the liked-wallpapers tab, which keeps the same item layout as the wallpaper downloads
 * tab but passes false to setIsDownloaded and loads the wallpaper repository's liked items.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadWallAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository

class WallLikedTab : BaseTabListFragment<DyWallpaperEntity>() {

    companion object {
        fun newInstance() = WallLikedTab()
    }

    override val nameRes: Int
        get() = R.string.dy_tab_liked

    override val tagType: TagType
        get() = TagType.Wallpaper

    override fun initAdapter() {
        recyclerAdapter = DyDownloadWallAdapter(this)
        recyclerAdapter.setLayoutId(R.layout.adapter_item_dywallpaper_dl_v)
        // Apart from the empty text, this flag is all that separates this tab's adapter setup from
        // the downloads tab's.
        recyclerAdapter.setIsDownloaded(false)
        recyclerAdapter.setEmptyPlaceHolderText(resources.getString(R.string.empty_liked_wall))
    }

    override suspend fun loadItems(): List<DyWallpaperEntity> {
        // Returns an empty list when the fragment has no activity.
        return activity?.applicationContext?.let {
            DyWallpaperRepository.getInstance().loadLikedItems(it)
        } ?: listOf()
    }
}

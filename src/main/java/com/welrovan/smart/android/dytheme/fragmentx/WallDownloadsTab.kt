/*
 * Configures the wallpaper downloads tab: the Wallpaper tag type, the vertical wallpaper download
 * layout, a downloads empty text, and items from the wallpaper repository's downloads.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadWallAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository

class WallDownloadsTab : BaseTabListFragment<DyWallpaperEntity>() {

    companion object {
        fun newInstance() = WallDownloadsTab()
    }

    override val nameRes: Int
        get() = R.string.dy_tab_dl

    override val tagType: TagType
        get() = TagType.Wallpaper

    override fun initAdapter() {
        // The setters below act on the adapter assigned here, so this line must come first.
        recyclerAdapter = DyDownloadWallAdapter(this)
        recyclerAdapter.setLayoutId(R.layout.adapter_item_dywallpaper_dl_v)
        recyclerAdapter.setEmptyPlaceHolderText(resources.getString(R.string.empty_download_wall))
    }

    override suspend fun loadItems(): List<DyWallpaperEntity> {
        // A null activity or application context gives an empty list instead of a repository call.
        return activity?.applicationContext?.let {
            DyWallpaperRepository.getInstance().loadDownloads(it)
        } ?: listOf()
    }
}

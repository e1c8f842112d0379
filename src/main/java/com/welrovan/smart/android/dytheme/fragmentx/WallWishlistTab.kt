/*
 * Configures the wallpaper wishlist tab, set up the same way as the liked tab except for its
 * title, its empty text and loading the repository's wishlist items.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadWallAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository

class WallWishlistTab : BaseTabListFragment<DyWallpaperEntity>() {

    companion object {
        fun newInstance() = WallWishlistTab()
    }

    override val nameRes: Int
        get() = R.string.dy_tab_wishlist

    override val tagType: TagType
        get() = TagType.Wallpaper

    override fun initAdapter() {
        // Each call builds a new adapter bound to this fragment.
        recyclerAdapter = DyDownloadWallAdapter(this)
        recyclerAdapter.setLayoutId(R.layout.adapter_item_dywallpaper_dl_v)
        recyclerAdapter.setIsDownloaded(false)
        // Needs an attached fragment to read resources.
        recyclerAdapter.setEmptyPlaceHolderText(resources.getString(R.string.empty_wishlist_wall))
    }

    override suspend fun loadItems(): List<DyWallpaperEntity> {
        // Returns an empty list if the activity is gone; otherwise it queries with the application
        // context.
        return activity?.applicationContext?.let {
            DyWallpaperRepository.getInstance().loadWishlistItems(it)
        } ?: listOf()
    }
}

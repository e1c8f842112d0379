/*
 * Configures the theme wishlist tab, which matches the liked tab except for its title, its empty
 * text and its item source, the repository's wishlist query.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadThemeAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository

class ThemeWishlistTab : BaseTabListFragment<DyThemeEntity>() {

    companion object {
        fun newInstance() = ThemeWishlistTab()
    }

    override val nameRes: Int
        get() = R.string.dy_tab_wishlist

    override val tagType: TagType
        get() = TagType.Theme

    override fun initAdapter() {
        recyclerAdapter = DyDownloadThemeAdapter(this)
        recyclerAdapter.setLayoutId(R.layout.adapter_item_dytheme_dl_v2)
        recyclerAdapter.setIsDownloaded(false)
        // Reading resources here needs the fragment to be attached to a context.
        recyclerAdapter.setEmptyPlaceHolderText(resources.getString(R.string.empty_wishlist_theme))
    }

    override suspend fun loadItems(): List<DyThemeEntity> {
        // The application context, not the activity, goes to the repository, and a missing
        // activity yields an empty list.
        return activity?.applicationContext?.let {
            DyThemeRepository.getInstance().loadWishlistItems(it)
        } ?: listOf()
    }
}

/*
 * Configures the liked-themes tab: the Theme tag type, the v2 item layout, setIsDownloaded(false)
 * and a liked-specific empty text, with items from the theme repository's liked list.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadThemeAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository

class ThemeLikedTab : BaseTabListFragment<DyThemeEntity>() {

    companion object {
        fun newInstance() = ThemeLikedTab()
    }

    override val nameRes: Int
        get() = R.string.dy_tab_liked

    override val tagType: TagType
        get() = TagType.Theme

    override fun initAdapter() {
        recyclerAdapter = DyDownloadThemeAdapter(this)
        recyclerAdapter.setLayoutId(R.layout.adapter_item_dytheme_dl_v2)
        // The downloads tab never sets this flag and keeps the adapter's default, so this call is
        // what sets the two tabs apart.
        recyclerAdapter.setIsDownloaded(false)
        recyclerAdapter.setEmptyPlaceHolderText(resources.getString(R.string.empty_liked_theme))
    }

    override suspend fun loadItems(): List<DyThemeEntity> {
        // Without an activity, returns an empty list and skips the repository.
        return activity?.applicationContext?.let {
            DyThemeRepository.getInstance().loadLikedItems(it)
        } ?: listOf()
    }
}

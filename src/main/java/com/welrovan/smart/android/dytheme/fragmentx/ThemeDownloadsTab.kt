/*
 * Configures the theme downloads tab of BaseTabListFragment: its title string, the Theme tag type,
 * an adapter using the vertical download layout with its own empty text, and items loaded from the
 * theme repository's downloads.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadThemeAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository

class ThemeDownloadsTab : BaseTabListFragment<DyThemeEntity>() {

    companion object {
        fun newInstance() = ThemeDownloadsTab()
    }

    override val nameRes: Int
        get() = R.string.dy_tab_dl

    override val tagType: TagType
        get() = TagType.Theme

    override fun initAdapter() {
        recyclerAdapter = DyDownloadThemeAdapter(this)
        recyclerAdapter.setLayoutId(R.layout.adapter_item_dytheme_dl_v)
        // Reading resources here needs the fragment to be attached, so this must run while it has
        // a context.
        recyclerAdapter.setEmptyPlaceHolderText(resources.getString(R.string.empty_download_theme))
    }

    /**
     * Falls back to an empty list when the fragment is detached from its activity.
     */
    override suspend fun loadItems(): List<DyThemeEntity> {
        return activity?.applicationContext?.let {
            DyThemeRepository.getInstance().loadDownloads(it)
        } ?: listOf()
    }
}

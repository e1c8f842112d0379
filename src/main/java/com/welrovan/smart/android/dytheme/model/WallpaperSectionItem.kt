/*
 * A section of wallpaper entities that is visible only when its list has items, with a show-all
 * flag that is independent of visibility and set through showAll.
 */
package com.welrovan.smart.android.dytheme.model

import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

data class WallpaperSectionItem(
    override val header: String,
    override val items: MutableList<DyWallpaperEntity>
) : SectionItem<DyWallpaperEntity> {

    /**
     * Kept out of the constructor, so it is excluded from equals, hashCode and copy.
     */
    private var isAll = false

    override val isVisible: Boolean get() = items.isNotEmpty()

    override fun showAll(all: Boolean) {
        isAll = all
    }

    override fun isAllVisible(): Boolean {
        return isAll
    }

}

/*
 * A section of theme entities that is visible whenever its list is non-empty and keeps a separate
 * show-all flag set through showAll.
 */
package com.welrovan.smart.android.dytheme.model

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

data class ThemeSectionItem(
    override val header: String,
    override val items: MutableList<DyThemeEntity>
) : SectionItem<DyThemeEntity> {

    /**
     * Declared in the body, so it is left out of equals, hashCode and copy, and each copy starts
     * with false.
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

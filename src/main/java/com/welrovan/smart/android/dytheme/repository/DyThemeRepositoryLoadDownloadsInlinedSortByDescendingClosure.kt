/*
 * Comparator that ranks the theme whose package name equals the applied value ahead of every other
 * theme.
 */
package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import kotlin.comparisons.compareValues

// Sorts the applied theme first.
class DyThemeRepositoryLoadDownloadsInlinedSortByDescendingClosure(private val applied: String) : Comparator<DyThemeEntity> {
    /**
     * Booleans order false before true. If first is applied and second is not,
     * compareValues(false, true) is negative, so first goes ahead. Two non-applied themes compare
     * as 0.
     */
    override fun compare(first: DyThemeEntity, second: DyThemeEntity) =
        compareValues(second.packageName == applied, first.packageName == applied)
}

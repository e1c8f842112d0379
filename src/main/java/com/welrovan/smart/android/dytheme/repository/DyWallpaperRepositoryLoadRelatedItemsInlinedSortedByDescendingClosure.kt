package com.welrovan.smart.android.dytheme.repository

import kotlin.comparisons.compareValues

// Sorts pairs by their Int second value, highest first.
class DyWallpaperRepositoryLoadRelatedItemsInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // The second values are read swapped so the comparison runs highest first; a non-Int value
        // throws ClassCastException.
        val aCount = (b as Pair<*, *>).second as Int
        val bCount = (a as Pair<*, *>).second as Int
        return compareValues(aCount, bCount)
    }
}

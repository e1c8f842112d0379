package com.welrovan.smart.android.dytheme.utils

// Orders pairs by their second value, highest first
class WallpaperLoaderRecommendInteractionsInlinedSortByDescendingClosure<T> : Comparator<Pair<T, Int>> {
    /**
     * Arguments are swapped so a larger second value sorts first, e.g. 5 before 2.
     */
    override fun compare(o1: Pair<T, Int>, o2: Pair<T, Int>) =
        compareValues(o2.second, o1.second)

}

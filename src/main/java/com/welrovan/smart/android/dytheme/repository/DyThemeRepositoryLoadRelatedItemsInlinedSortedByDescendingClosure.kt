/*
 * Orders pairs by their Int second value, largest first; ties compare equal.
 */
package com.welrovan.smart.android.dytheme.repository

class DyThemeRepositoryLoadRelatedItemsInlinedSortedByDescendingClosure<T> :
    Comparator<Pair<T, Int>> {
    override fun compare(left: Pair<T, Int>, right: Pair<T, Int>): Int {
        return compareValues(right.second, left.second)
    }
}

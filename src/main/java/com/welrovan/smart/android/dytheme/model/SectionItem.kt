/*
 * A contract for a headed, mutable list of items that can be shown either partly or in full.
 */
package com.welrovan.smart.android.dytheme.model

interface SectionItem<T> {
    val header: String
    val items: MutableList<T>
    val isVisible: Boolean
    fun showAll(all: Boolean)
    fun isAllVisible(): Boolean
}

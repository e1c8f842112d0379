/*
 * Groups a list of items of any type under an integer title and a position index.
 */
package com.welrovan.smart.android.dytheme.model

data class DySectionItem<T>(val title: Int, val index: Int, val items: List<T>)

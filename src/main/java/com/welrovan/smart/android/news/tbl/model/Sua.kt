/*
 * Value grouping a browser list, a platform and an integer mobile field.
 */
package com.welrovan.smart.android.news.tbl.model

data class Sua(
    val browsers: List<Browser>,
    val platform: Platform,
    val mobile: Int
)

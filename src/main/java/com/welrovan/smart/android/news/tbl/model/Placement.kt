/*
 * Groups a placement's name, organic type and count text with its thumbnail settings.
 */
package com.welrovan.smart.android.news.tbl.model

data class Placement(
    val name: String,
    val recCount: String,
    val organicType: String,
    val thumbnail: Thumbnail
)

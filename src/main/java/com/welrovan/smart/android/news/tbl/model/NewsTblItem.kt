/*
 * Holds one item as Gson parses it, with its thumbnails and categories kept as lists.
 */
package com.welrovan.smart.android.news.tbl.model

import com.google.gson.annotations.SerializedName

data class NewsTblItem(
    val description: String,
    val type: String,
    val name: String,
    val created: String,
    val branding: String,
    val duration: Int,
    val views: Int,
    val thumbnail: List<ThumbnailResponse>,
    val categories: List<String>,
    @SerializedName("is-dc-only-provider") val isDcOnlyProvider: Boolean?,
    @SerializedName("is-dc") val isDc: Boolean?,
    @SerializedName("raw-id") val rawId: String,
    val id: String,
    val origin: String,
    val url: String,
)

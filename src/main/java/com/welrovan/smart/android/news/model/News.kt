/*
 * Holds one article parsed by Gson, plus display fields that start as copies of the raw fields and
 * are rewritten by validate.
 */
package com.welrovan.smart.android.news.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.welrovan.smart.android.news.utils.toSmartTime
import com.welrovan.smart.android.news.utils.validateHtml

data class News(
    val id: Int,
    val title: String,
    val description: String,
    @SerializedName("image") val imageUrl: String,
    val link: String,

    @SerializedName("published_at") val publishedAt: String,
    @SerializedName("media") val tags: List<String>,
    @SerializedName("source_name") val sourceName: String,
    @SerializedName("category_name") val categoryName: String,
    val language: String,
    @SerializedName("source_logo") val logoUrl: String,
    @SerializedName("feed_id") val feedId: Int,
    @SerializedName("source_id") val sourceId: Int

) {
    /**
     * Defaults to false, and nothing in this class changes it.
     */
    var isLocal: Boolean = false
    var heading:String = title
    var subHeadline: String = description
    var url: String = link
    var newsTime: String = publishedAt
    /**
     * Each display field is rebuilt from its raw field, so calling this twice gives the same
     * result and never adds base to the url a second time.
     */
    fun validate(context: Context, base: String) {
        newsTime = publishedAt.toSmartTime(context)
        heading = title.validateHtml()
        subHeadline = description.validateHtml()
        url = base + link
    }
}

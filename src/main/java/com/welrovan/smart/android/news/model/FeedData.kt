/*
 * Holds feed configuration parsed by Gson: tbl and cm source lists, a tbl ratio and a caching
 * flag.
 */
package com.welrovan.smart.android.news.model

import com.google.gson.annotations.SerializedName

data class FeedData(
    @SerializedName("tbl")
    val tblFeeds: List<FeedSource>,

    @SerializedName("cm")
    val cmFeeds: List<FeedSource>,

    @SerializedName("tbl_ratio")
    var tblRatio: Int,

    @SerializedName("caching")
    val enable: Boolean? = true
)

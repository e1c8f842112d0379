/*
 * Gson-mapped feed source pairing one country with its language entries.
 */
package com.welrovan.smart.android.news.model

import com.google.gson.annotations.SerializedName

data class FeedSource(
    @SerializedName("country") val country: String,
    @SerializedName("languages") val languages: List<FeedLanguage>,
)

/*
 * Gson-mapped language entry of a feed source, where account is optional and defaults to null.
 */
package com.welrovan.smart.android.news.model

import com.google.gson.annotations.SerializedName

data class FeedLanguage(
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("account") val account: String?=null,
)

/*
 * A success flag and message, with an optional page of news data.
 */
package com.welrovan.smart.android.news.model

data class NewsResponse(
    val success: Boolean,
    val message: String,
    val data: NewsData?
)

package com.welrovan.smart.android.news.tbl.model

/**
 * The app asking for recommendations.
 */
data class MobileApp(
    val bundle: String,
    val version: String,
)

package com.welrovan.smart.android.news.tbl.model

/**
 * One browser of the sua block, with its major versions.
 */
data class Browser(
    val brand: String,
    val version: List<String>,
)

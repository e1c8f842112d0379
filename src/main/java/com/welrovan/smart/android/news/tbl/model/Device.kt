package com.welrovan.smart.android.news.tbl.model

/**
 * The device asking for recommendations; connection is wifi, mobile, ethernet or unknown.
 */
data class Device(
    val os: String,
    val osVersion: String,
    val model: String,
    val connection: String,
)

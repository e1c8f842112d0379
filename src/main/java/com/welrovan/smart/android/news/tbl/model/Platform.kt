/*
 * Holds a single brand string for the platform.
 */
package com.welrovan.smart.android.news.tbl.model

data class Platform(
    val brand: String,
)

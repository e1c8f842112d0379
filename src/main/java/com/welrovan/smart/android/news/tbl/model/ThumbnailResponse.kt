package com.welrovan.smart.android.news.tbl.model

/**
 * Model class/entity for data compatible with api response
 */
data class ThumbnailResponse(val url: String, val width: Int, val height: Int)

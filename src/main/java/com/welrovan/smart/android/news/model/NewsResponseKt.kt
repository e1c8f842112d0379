/*
 * Builds an empty NewsData for the given page, with every count set to zero.
 */
@file:JvmName("NewsResponseKt")

package com.welrovan.smart.android.news.model

fun emptyNews(page: Int): NewsData {
    return NewsData(
        content = emptyList(),
        page = page,
        size = 0,
        totalElements = 0,
        totalPages = 0
    )
}

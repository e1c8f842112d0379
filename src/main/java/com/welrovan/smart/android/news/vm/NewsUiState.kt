/*
 * Immutable snapshot of the news screen: article lists, a loading flag and an optional error
 * message.
 */
package com.welrovan.smart.android.news.vm

import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.tbl.model.NewsTbl

data class NewsUiState(
    val news: List<News> = emptyList(),
    val tblList: List<NewsTbl> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)

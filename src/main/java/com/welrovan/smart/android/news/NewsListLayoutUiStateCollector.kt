/*
 * Applies each NewsUiState to NewsListLayout: it mirrors the loading flag, submits news and extra
 * items, stops the refresh spinner once loading ends, and sets feedLoaded after the first
 * non-empty result, which paging waits for.
 */
package com.welrovan.smart.android.news

import com.welrovan.smart.android.news.vm.NewsUiState
import kotlinx.coroutines.flow.FlowCollector

internal class NewsListLayoutUiStateCollector(private val layout: NewsListLayout) : FlowCollector<NewsUiState> {

    override suspend fun emit(state: NewsUiState) {
        layout.isLoading = state.loading
        if (layout.isLoading) {
            layout.adapter?.submitList(state.news, state.tblList, true, false)
        } else {
            layout.refreshLayout.isRefreshing = false
            val hasData = state.news.isNotEmpty() || state.tblList.isNotEmpty()
            if (!layout.feedLoaded && hasData) {
                layout.feedLoaded = true
            }
            if (hasData) {
                layout.adapter?.submitList(state.news, state.tblList, false, false)
            } else if (state.error != null) {
                layout.adapter?.empty()
            }
        }
    }
}

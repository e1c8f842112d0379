/*
 * A suspend function object that runs one feed load. It picks the sources from the view model's
 * current mode, loads the Tbl items and then the CMM news, joins each with what the UI state
 * already shows, and passes both lists to updateLists. Only a forced refresh sets the loading flag
 * first.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context

import com.welrovan.smart.android.news.model.NewsFeedMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class FeedViewModelXLoadNewsClosure(
    private val forceRefresh: Boolean,
    private val viewModel: FeedViewModelX,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (forceRefresh) {
            viewModel._uiState.update { it.copy(loading = true) }
        }
        // With no mode selected, the load ends with an error and loading cleared, and neither list
        // is changed.
        if (viewModel.currentMode == NewsFeedMode.None) {
            viewModel._uiState.update { it.copy(loading = false, error = "No news mode selected") }
            return
        }

        // In Both mode each source is loaded in turn, with the Tbl items first.
        val taboolaItems = if (viewModel.currentMode is NewsFeedMode.TaboolaOnly || viewModel.currentMode is NewsFeedMode.Both)
            viewModel.loadTaboolaItemsOnly(context, viewModel.ratio) else emptyList()

        val newNews = if (viewModel.currentMode is NewsFeedMode.CMMOnly || viewModel.currentMode is NewsFeedMode.Both)
            viewModel.loadCmmNews(context) else emptyList()

        // Pages after the first are appended to the news already shown
        val finalNews = if (viewModel.newsPage == 1) newNews else (viewModel._uiState.value.news + newNews)

        // A pending reset replaces the shown Tbl items and clears the flag, so later loads append
        // again.
        val finalTbl = if (viewModel.resetTaboola) {
            viewModel.resetTaboola = false
            taboolaItems
        } else {
            viewModel._uiState.value.tblList + taboolaItems
        }

        viewModel.updateLists(finalNews, finalTbl)
    }
}

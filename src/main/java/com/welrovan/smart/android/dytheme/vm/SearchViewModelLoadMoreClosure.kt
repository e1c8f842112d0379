/*
 * Fetches the next page for whichever query the view model last set up (tag, color, category, or
 * otherwise a text search) and returns what the repository gives for that page.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.dytheme.db.QueryType
import kotlinx.coroutines.CoroutineScope

internal class SearchViewModelLoadMoreClosure<T>(
    private val viewModel: SearchViewModel<T>,
    private val context: Context
) : suspend (CoroutineScope) -> Pair<List<T>, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<T>, Int> {
        return when (viewModel.currentQueryType) {
            QueryType.TAG -> {
                viewModel.currentTag?.let {
                    // page is incremented only when there is a current value to load, so a missing
                    // tag returns an empty list and leaves page as it was; at page 2 this requests
                    // page 3.
                    viewModel.page++
                    viewModel.repository.loadRelatedByTag(context, it, viewModel.page)
                } ?: Pair(emptyList(), viewModel.page)
            }
            QueryType.COLOR -> {
                viewModel.currentColor?.let {
                    viewModel.page++
                    viewModel.repository.loadRelatedByColor(context, it, viewModel.page)
                } ?: Pair(emptyList(), viewModel.page)
            }
            QueryType.CATEGORY -> {
                viewModel.currentCategory?.let {
                    viewModel.page++
                    viewModel.repository.loadItemsByCategory(context, it, viewModel.page)
                } ?: Pair(emptyList(), viewModel.page)
            }
            else -> {
                // A query shorter than three characters after trimming, such as "ab ", sends no
                // request and leaves page unchanged.
                if (viewModel.currentQuery.trim().length < 3) return Pair(emptyList(), viewModel.page)
                viewModel.page++
                viewModel.repository.searchQuery(context, viewModel.currentQuery, viewModel.page)
            }
        }
    }
}

/*
 * Starts a fresh tag query by resetting the view model to page 1 for this tag and loading that
 * page, then publishes the items, a non-empty flag and the loading flag on the main dispatcher.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SearchViewModelUpdateByTagClosure<T>(
    private val viewModel: SearchViewModel<T>,
    private val tag: DyTagsEntity,
    private val context: Context,
    private val callback: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This state is set before loading so that a later load-more call continues this tag from
        // page 1.
        viewModel.currentQueryType = QueryType.TAG
        viewModel.page = 1
        viewModel.currentTag = tag
        val (list, totalPage) = viewModel.repository.loadRelatedByTag(context, tag, viewModel.page)
        // More pages exist only while the total exceeds the current page: totalPage 3 at page 1
        // allows more, while totalPage 1 does not.
        viewModel.canLoadMore = totalPage > viewModel.page
        withContext(Dispatchers.Main) {
            viewModel.items.postValue(list)
            callback(list.isNotEmpty())
            viewModel.loadingState.postValue(false)
        }
    }
}

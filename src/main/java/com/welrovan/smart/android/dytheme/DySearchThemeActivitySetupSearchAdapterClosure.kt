/*
 * Loads each search-result list from the activity's view model into the adapter, then reapplies
 * the filter using etTheme's current text.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.adapter.SearchListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class DySearchThemeActivitySetupSearchAdapterClosure(
    private val activity: DySearchThemeActivity,
    private val adapter: SearchListAdapter
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // collectLatest cancels a block that is still running when newer results arrive.
        activity.viewModel.searchResults.collectLatest {
            adapter.resetValues(it)
            adapter.filter.filter(activity.etTheme.text)
        }
    }

}

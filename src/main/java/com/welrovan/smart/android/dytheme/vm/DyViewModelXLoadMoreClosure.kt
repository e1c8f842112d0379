/*
 * Launches a coroutine in the view model's scope on the main dispatcher that posts the loaded list
 * to recentItems; isFromCache is ignored.
 */
package com.welrovan.smart.android.dytheme.vm

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DyViewModelXLoadMoreClosure<T>(
    private val viewModel: DyViewModelX<T>,
) : suspend (List<T>, Boolean) -> Unit {

    override suspend fun invoke(list: List<T>, isFromCache: Boolean) {
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            viewModel.recentItems.postValue(list)
        }
    }
}

/*
 * A suspend callback taking a Boolean that refreshes the view model's search models for one tag
 * type, clears the loading flag, then reports whether any content was found.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.dytheme.db.TagType
import kotlinx.coroutines.launch

internal class SearchViewModelInitClosure<T>(
    private val viewModel: SearchViewModel<T>,
    private val context: Context,
    private val tagType: TagType,
    private val callbackInit: (Boolean) -> Unit
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(isConnected: Boolean) {
        // invoke returns once this coroutine is launched and does not wait for the refresh to
        // finish.
        viewModel.viewModelScope.launch {
            val hasContent = viewModel.updateSearchModels(context, tagType)
            viewModel.loadingState.postValue(false)
            callbackInit(hasContent)
        }
    }
}

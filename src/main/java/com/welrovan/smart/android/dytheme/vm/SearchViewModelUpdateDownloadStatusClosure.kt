/*
 * Wraps a callback and one item as a suspend lambda; invoking it calls the callback with the item
 * and ignores the scope.
 */
package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.CoroutineScope

internal class SearchViewModelUpdateDownloadStatusClosure<T>(
    private val callback: (m: T) -> Unit,
    private val item: T
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback(item)
    }
}

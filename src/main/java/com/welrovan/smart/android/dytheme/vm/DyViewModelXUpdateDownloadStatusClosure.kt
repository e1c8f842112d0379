/*
 * Wraps a per-item callback as a suspend function of a CoroutineScope, calling it with the stored
 * item and ignoring the scope.
 */
package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.CoroutineScope

internal class DyViewModelXUpdateDownloadStatusClosure<T>(
    private val callback: (item: T) -> Unit,
    private val item: T,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback.invoke(item)
    }
}

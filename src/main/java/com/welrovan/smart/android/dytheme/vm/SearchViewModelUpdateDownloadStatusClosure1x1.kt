package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda that ignores its coroutine scope and passes the stored item to the callback
 * unchanged, null included.
 */
internal class SearchViewModelUpdateDownloadStatusClosure1x1(
    private val callback: (m: Any?) -> Unit,
    private val item: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback(item)
    }
}

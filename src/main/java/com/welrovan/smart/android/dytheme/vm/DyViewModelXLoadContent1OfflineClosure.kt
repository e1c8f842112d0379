/*
 * Coroutine block that reports a failed initial load by calling callbackInit with false.
 */
package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.CoroutineScope

internal class DyViewModelXLoadContent1OfflineClosure(
    private val callbackInit: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callbackInit(false)
    }
}

package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.CoroutineScope

internal class DyViewModelXLoadContent1Closure1x1x1(
    private val callbackInit: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    /**
     * Reports a failed load; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        callbackInit(false)
    }
}

package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.CoroutineScope

/**
 * Reports a failed load to the caller.
 */
internal class DyViewModelXLoadContentOfflineClosure(
    private val callbackInit: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * Reports failure only; the scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Always reports false, on whatever dispatcher the caller chose.
        callbackInit(false)
    }
}

package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.CoroutineScope

/**
 * Posts the error state of the given view model.
 */
internal class DyViewModelXLoadContentErrorClosure(
    private val vm: DyViewModelX<*>
) : suspend (CoroutineScope) -> Unit {
    /**
     * postValue lets this run from any dispatcher without touching the main thread directly.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Always true; nothing here clears the error.
        vm.errorState.postValue(true)
    }
}

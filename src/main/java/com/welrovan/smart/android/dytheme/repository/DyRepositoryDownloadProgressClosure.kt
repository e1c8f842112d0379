/*
 * Suspend function object holding one progress value, fixed when it is built, and passing it to
 * onProgress when invoked.
 */
package com.welrovan.smart.android.dytheme.repository

import kotlinx.coroutines.CoroutineScope

internal class DyRepositoryDownloadProgressClosure(
    private val onProgress: (Int) -> Unit,
    private val percentage: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onProgress(percentage)
    }
}

/*
 * Suspend function object that, when invoked, reports a failed download to onDone with no file.
 */
package com.welrovan.smart.android.dytheme.repository

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class DyRepositoryDownloadFailedClosure(
    private val onDone: (Boolean, File?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onDone(false, null)
    }
}

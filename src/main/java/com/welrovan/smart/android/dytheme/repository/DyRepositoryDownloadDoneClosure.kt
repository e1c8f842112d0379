/*
 * Suspend function object that, when run, tells the repository the item finished downloading, then
 * reports success with the output file to onDone.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class DyRepositoryDownloadDoneClosure<T>(
    private val repository: DyRepository<T>,
    private val context: Context,
    private val item: T,
    private val onDone: (Boolean, File?) -> Unit,
    private val outputFile: File
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.onDownloaded(context, item)
        onDone(true, outputFile)
    }
}

/*
 * Suspend function object that unpacks a downloaded archive into the output location, then reports
 * the result through onDone on the main dispatcher. On success it removes the temporary archive
 * and tells the repository the item is downloaded before reporting. On failure it reports false
 * with no file.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DyRepositoryDownloadExtractClosure<T>(
    private val outputFile: File,
    private val repository: DyRepository<T>,
    private val tempFile: File,
    private val context: Context,
    private val item: T,
    private val onDone: (Boolean, File?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any existing output directory is cleared first so files from an earlier extraction are
        // not mixed with the new ones.
        if (outputFile.exists() && outputFile.isDirectory) {
            outputFile.deleteRecursively()
        }
        // A null result counts as a failed extraction.
        val extractedFiles = repository.extractZipFile(tempFile, outputFile)
        run {
            if (extractedFiles != null) {
                DyRepository.logMessage("File extracted at ${extractedFiles.absolutePath}")
                if (tempFile.exists() && tempFile.isFile) {
                    tempFile.delete()
                }
                repository.onDownloaded(context, item)
                scope.launch(Dispatchers.Main) {
                    onDone(true, outputFile)
                }
            } else {
                scope.launch(Dispatchers.Main) {
                    onDone(false, null)
                }
            }
        }
    }
}

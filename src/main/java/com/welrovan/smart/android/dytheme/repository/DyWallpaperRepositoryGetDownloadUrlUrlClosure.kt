/*
 * Suspending callback that logs a non-null string with an "Error: " prefix and ignores null.
 */
package com.welrovan.smart.android.dytheme.repository

internal class DyWallpaperRepositoryGetDownloadUrlUrlClosure : suspend (String?) -> Unit {
    override suspend fun invoke(extractedUrl: String?) {
        extractedUrl?.let {
            DyRepository.logMessage("Error: $it")
        }
    }
}

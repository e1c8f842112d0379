/*
 * Suspending callback that logs a non-null string prefixed with "Error: " and does nothing for
 * null.
 */
package com.welrovan.smart.android.dytheme.repository

internal class DyWallpaperRepositoryGetItemWallpaperClosure : suspend (String?) -> Unit {
    override suspend fun invoke(extractedItem: String?) {
        extractedItem?.let {
            DyRepository.logMessage("Error: $it")
        }
    }
}

/*
 * Suspending callback that logs non-null input prefixed with "Error: " and skips null input.
 */
package com.welrovan.smart.android.dytheme.repository

internal class DyWallpaperRepositoryLikeItemResultClosure : suspend (String?) -> Unit {
    override suspend fun invoke(extractedLike: String?) {
        extractedLike?.let {
            DyRepository.logMessage("Error: $it")
        }
    }
}

/*
 * Logs a non-null error string with an "Error: " prefix; a null argument logs nothing.
 */
package com.welrovan.smart.android.dytheme.repository

internal class DyThemeRepositoryGetDownloadUrlUrlClosure : suspend (String?) -> Unit {

    override suspend fun invoke(error: String?) {
        error?.let {
            DyRepository.logMessage("Error: $it")
        }
    }
}

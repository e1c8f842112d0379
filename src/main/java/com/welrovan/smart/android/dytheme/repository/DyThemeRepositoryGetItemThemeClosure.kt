/*
 * Logs a non-null message as an error through the repository logger; null is ignored.
 */
package com.welrovan.smart.android.dytheme.repository

internal class DyThemeRepositoryGetItemThemeClosure : suspend (String?) -> Unit {

    override suspend fun invoke(message: String?) {
        message?.let {
            DyRepository.logMessage("Error: $it")
        }
    }
}

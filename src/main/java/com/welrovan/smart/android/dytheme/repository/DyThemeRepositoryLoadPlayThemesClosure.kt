/*
 * Starts the play-theme sync through ThemesRepository and handles its listener callbacks. Errors
 * and completion are only logged. Each batch of added themes marks remote items as loaded and then
 * calls appendItems on the repository.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import kotlinx.coroutines.CoroutineScope

internal class DyThemeRepositoryLoadPlayThemesClosure(
    private val context: Context,
    private val repository: DyThemeRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ThemesRepository.loadThemes(context, repository.database, object : ThemesRepository.IThemeSyncListener {

            override suspend fun onError(message: String) {
                DyRepository.logMessage("Error: $message", true)
            }

            override suspend fun onSuccess() {
                DyRepository.logMessage("Loading completed")
            }

            override suspend fun onAdded(themes: List<DyThemeEntity>) {
                // Batches that arrive after the repository is disposed are dropped, with no
                // logging and no change to its state.
                if (!repository.disposed) {
                    DyRepository.logMessage("Added play themes=> ${themes.size}")
                    repository.remoteItemsLoaded = true
                    repository.appendItems()
                }
            }
        })
    }
}

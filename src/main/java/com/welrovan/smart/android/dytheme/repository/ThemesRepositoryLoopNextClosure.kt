/*
 * Callback run after one source's themes are fetched. A non-empty batch is logged, with the
 * wording chosen by the status flag, and handed to listener.onAdded. Then loopNext is called with
 * index + 1, so the chain moves to the next source even when the batch was empty. The same
 * context, database, source list and listener are passed along unchanged.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

internal class ThemesRepositoryLoopNextClosure(
    private val listener: ThemesRepository.IThemeSyncListener,
    private val context: Context,
    private val db: DyThemesDatabase,
    private val sources: List<SourceEntity>,
    private val index: Int,
) : suspend (List<DyThemeEntity>, Boolean) -> Unit {
    override suspend fun invoke(add: List<DyThemeEntity>, status: Boolean) {
        if (add.isNotEmpty()) {
            if (status) ThemesRepository.logMessage("Added new themes ${add.size} ")
            else ThemesRepository.logMessage("Fetched already present themes ${add.size} ")
            listener.onAdded(add)
        }
        // continue with the next source
        ThemesRepository.loopNext(context, db, sources, index + 1, listener)
    }
}

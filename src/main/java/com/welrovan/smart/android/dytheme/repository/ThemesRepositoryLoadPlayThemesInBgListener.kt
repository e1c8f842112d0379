/*
 * Sync listener that only sets the shared AtomicReference to true when onSuccess runs; errors and
 * added themes are ignored, so otherwise the reference keeps whatever value the caller put there.
 */
package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import java.util.concurrent.atomic.AtomicReference

class ThemesRepositoryLoadPlayThemesInBgListener internal constructor(
    private val success: AtomicReference<Boolean?>,
) : ThemesRepository.IThemeSyncListener {
    override suspend fun onSuccess() {
        success.set(true)
    }

    override suspend fun onError(message: String) = Unit

    override suspend fun onAdded(themes: List<DyThemeEntity>) = Unit
}

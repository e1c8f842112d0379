/*
 * Finds the source whose URL matches a wildcard pattern, loads its themes in random order, and
 * hands up to ten of them to the callback on the main dispatcher. If no source is found or any
 * exception occurs, the list is empty, so the callback is still called.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProUtilsGetPromoThemesClosure(
    private val context: Context,
    private val callback: ProUtils.ThemesReaders
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val data = try {
            val themesDatabase = DyThemesDatabase.getDatabase(context)
            val promoSource =
                themesDatabase.sourceDao().getSourceIDUrlContains("%sense%")
            if (promoSource == null) {
                emptyList<DyThemeEntity>()
            } else {
                themesDatabase
                    .dyThemesDao()
                    .getAllPlayThemesBySource(promoSource)
                    .shuffled()
            }
        } catch (ignored: Exception) {
            emptyList<DyThemeEntity>()
        }
        // Hand at most 10 themes to the callback
        val last = minOf(10, data.size)
        withContext(Dispatchers.Main) {
            callback.onThemes(data.subList(0, last))
        }
    }
}

/*
 * Passes the first of the latest themes whose package is not in packages to the callback on the
 * main dispatcher. If no theme qualifies or any exception occurs, the callback is not called.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProUtilsGetRecommendThemeClosure(
    private val context: Context,
    private val packages: List<String>,
    private val callback: ProUtils.ThemeReader
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val themesDatabase = DyThemesDatabase.getDatabase(context)
            val themes = themesDatabase.dyThemesDao().getLatestThemes()
            // First latest theme whose package is not already known
            val theme = if (themes.isEmpty()) null else
                themes.filter {
                    // With packages [a] and themes ordered a, b, c, theme b is chosen.
                    !packages.contains(it.packageName)
                }.firstOrNull()
            if (theme != null) {
                withContext(Dispatchers.Main) {
                    callback.onTheme(theme)
                }
            }
        } catch (ignored: Exception) { }
    }
}

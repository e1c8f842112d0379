/*
 * Holds a fixed theme list as a suspending CoroutineScope function that pushes the list into the
 * fragment's theme adapter.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import kotlinx.coroutines.CoroutineScope

class DyDownloadFragmentReloadThemeClosure(
    private val fragment: DyDownloadFragment,
    private val items: List<DyThemeEntity>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.recyclerAdapterTheme.setItems(items)
    }
}

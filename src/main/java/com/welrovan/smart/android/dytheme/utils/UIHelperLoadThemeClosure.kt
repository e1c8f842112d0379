package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads a downloaded theme from the app's theme directory, then runs the loader on the main thread
internal class UIHelperLoadThemeClosure(
    private val context: Context, private val theme: DyThemeEntity, private val loader: Runnable
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; loading runs on the caller's dispatcher, and only the loader
     * moves to the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Setting the directory first lets the following loads read from this theme's folder under
        // the app's "theme" directory.
        UIHelper.baseFileDir =
            File(ThemeUtils.getAppDir(context, "theme"), theme.packageName)
        // Colors come from the theme folder through loadDyColors; packageName and packageResources
        // are left as they were.
        UIHelper.loadDyColors()
        UIHelper.loadBitmaps()

        // Switching to the main thread lets the loader touch views once loading has finished.
        withContext(Dispatchers.Main) {
            loader.run()
        }
    }
}

package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the resources of the given package, then runs the loader on the main thread
internal class UIHelperLoadClosure(
    private val pack: String, private val context: Context, private val loader: Runnable
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; everything before the switch to Main runs on the caller's
     * dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Cleared so later lookups read from the package's resources instead of a previously
        // loaded theme directory.
        UIHelper.baseFileDir = null
        UIHelper.packageName = pack
        // getAppResource is a member extension of UIHelper, so it is called inside with(UIHelper).
        UIHelper.packageResources = with(UIHelper) { context.getAppResource(pack) }
        UIHelper.loadColors(context)
        UIHelper.loadBitmaps()

        // The loader runs only after colors and bitmaps are loaded, so it sees complete state on
        // the main thread.
        withContext(Dispatchers.Main) {
            loader.run()
        }
    }
}

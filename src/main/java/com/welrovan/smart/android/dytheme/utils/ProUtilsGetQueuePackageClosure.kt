/*
 * Gets the queue package in the current coroutine and delivers it, possibly null, to onTheme on
 * the main dispatcher.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ProUtilsGetQueuePackageClosure(
    private val c: Context,
    private val onTheme: (String?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val currentPackage = ProUtils.getQueuePackageInBackground(c)
        // launch returns at once, so invoke can finish before onTheme runs.
        scope.launch(Dispatchers.Main) {
            onTheme(currentPackage)
        }
    }
}

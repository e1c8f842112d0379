/*
 * Calls ProUtils.getQueuePackageInBackground and discards its result, then runs the optional
 * runnable on the current dispatcher after that call returns.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ProUtilsUpdatePackagesClosure(
    private val context: Context,
    private val runnable: Runnable?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ProUtils.getQueuePackageInBackground(context)
        runnable?.run()
    }
}

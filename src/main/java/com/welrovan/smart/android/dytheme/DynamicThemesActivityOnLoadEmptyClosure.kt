/*
 * Suspend block that shows the activity's progress bar, then calls load with false, as the load
 * closure does when justCreated is false.
 */
package com.welrovan.smart.android.dytheme

import android.view.View

import kotlinx.coroutines.CoroutineScope

/** Show progress + load. */
internal class DynamicThemesActivityOnLoadEmptyClosure(
    private val activity: DynamicThemesActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.progressBar.visibility = View.VISIBLE
        activity.load(false)
    }
}

/*
 * Suspend block that first makes the activity's progress bar visible, then calls load with the
 * justCreated flag it was built with.
 */
package com.welrovan.smart.android.dytheme

import android.view.View

import kotlinx.coroutines.CoroutineScope

/** Load lại data với progress bar. */
internal class DynamicThemesActivityLoadClosure(
    private val activity: DynamicThemesActivity,
    private val justCreated: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.progressBar.visibility = View.VISIBLE
        activity.load(justCreated)
    }
}

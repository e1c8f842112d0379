/*
 * A suspend function object that asks the view model to show its loader on the held activity and
 * returns the resulting dialog, so it can be dismissed later.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXLoadReasonsDialogClosure(
    private val viewModel: FeedViewModelX,
    private val activity: Activity
) : suspend (CoroutineScope) -> AlertDialog {

    override suspend fun invoke(scope: CoroutineScope): AlertDialog {
        return viewModel.showLoader(activity)
    }
}

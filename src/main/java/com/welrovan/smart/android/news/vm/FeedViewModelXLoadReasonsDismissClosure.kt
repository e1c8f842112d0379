/*
 * A suspend function object that dismisses the loading dialog it was built with, ignoring the
 * scope.
 */
package com.welrovan.smart.android.news.vm

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXLoadReasonsDismissClosure(
    private val loadingDialog: AlertDialog
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        loadingDialog.dismiss()
    }
}

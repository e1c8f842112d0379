/*
 * Reports a news item with a reason id and optional comments, showing a loader on the main thread
 * while the request runs on IO. On success the item is blacklisted in shared preferences and
 * removed from vm's news list. On failure, or on an exception, an error message is written to the
 * UI state instead.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.widget.Toast
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class FeedViewModelXReportNewsClosure(
    private val reportReasonId: Int,
    private val vm: FeedViewModelX,
    private val activity: Activity,
    private val news: News,
    private val comments: String?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A reportReasonId of -1 returns at once, without showing the loader or sending anything.
        if (reportReasonId == -1) return

        try {
            // The loader dialog is created on Dispatchers.Main and kept, so the same dialog can be
            // dismissed after the request returns.
            val dlg = withContext(Dispatchers.Main) { vm.showLoader(activity) }
            val result = withContext(Dispatchers.IO) {
                // A null comments value is sent as an empty string.
                NewsApiRepository.reportNews(activity, news.id, reportReasonId, comments ?: "")
            }
            if (result) {
                // The id is stored as a string in the blacklist. The filter then drops every item
                // carrying that id from the current list, including duplicates.
                vm.addBlacklistedToSharedPrefs(activity, news.id.toString())
                vm._uiState.update { state ->
                    state.copy(news = state.news.filterNot { it.id == news.id })
                }
            } else {
                vm._uiState.update { it.copy(error = "Failed to report news") }
            }

            // Dismissal and the toast run back on the main thread. The toast appears only on
            // success, while failure shows through the error field.
            withContext(Dispatchers.Main) {
                dlg.dismiss()
                if (result) {
                    Toast.makeText(activity, R.string.dy_msg_report_submitted, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // Any Exception from the loader, the request or the state update is stored as the
            // error message, which can be null.
            vm._uiState.update { it.copy(error = e.message) }
        }
    }
}

/*
 * A suspend function object that loads the news feed configuration through NewsFeedConfig using
 * the held activity, ignoring the coroutine scope it receives.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity

import com.welrovan.smart.android.news.model.NewsFeedConfig

import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXInitConfigClosure(
    private val context: Activity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        NewsFeedConfig.loadNewsFeedConfig(context)
    }
}

/*
 * A suspend function object that, when invoked, re-initializes the Tbl repository with the held
 * activity and feed language; the coroutine scope it receives is not used.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity

import com.welrovan.smart.android.news.model.FeedLanguage
import com.welrovan.smart.android.news.tbl.api.TblRepository

import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXChangeLanguageClosure(
    private val activity: Activity,
    private val feedLanguage: FeedLanguage
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        TblRepository.init(activity, feedLanguage)
    }
}

/*
 * A suspend function object that sets up the chosen news sources in a fixed order: the Tbl
 * repository first, then the news API repository, each switched on by its own flag.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity

import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.FeedLanguage
import com.welrovan.smart.android.news.tbl.api.TblRepository

import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXInitSourcesClosure(
    private val initTbl: Boolean,
    private val context: Activity,
    private val feedLanguage: FeedLanguage?,
    private val initCMM: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With a null feed language the Tbl step is skipped without error, even when initTbl is
        // true.
        if (initTbl && feedLanguage != null) TblRepository.init(context, feedLanguage)
        if (initCMM) NewsApiRepository.initNewsApi(context)
    }
}

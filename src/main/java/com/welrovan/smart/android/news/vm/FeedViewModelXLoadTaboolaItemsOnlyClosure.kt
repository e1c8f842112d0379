/*
 * Wraps a repository fetch for needed NewsTbl items as a suspend function object that a caller
 * runs inside a coroutine scope.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXLoadTaboolaItemsOnlyClosure(
    private val context: Context,
    private val needed: Int
) : suspend (CoroutineScope) -> List<NewsTbl> {

    override suspend fun invoke(scope: CoroutineScope): List<NewsTbl> {
        return try {
            TblRepository.getTBlNews(context, needed)
        } catch (e: Exception) {
            emptyList()
        }
    }
}

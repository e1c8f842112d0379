/*
 * Models every row a feed list can show as one sealed set of cases, so a when over an item is
 * exhaustive and each row yields a Long id through stableId.
 */
package com.welrovan.smart.android.news.model

import com.google.android.gms.ads.nativead.NativeAd
import com.welrovan.smart.android.news.tbl.model.NewsTbl

sealed class AdapterItem {
    data class NewsItem(val news: News) : AdapterItem()
    /**
     * Its id hashes the nested data.data.id with a "tbl_" prefix, so a tbl row and a news row with
     * the same number hash different strings.
     */
    data class TblItem(val data: NewsTbl) : AdapterItem()
    /**
     * Every AdItem gets the same id, whatever ad it holds.
     */
    data class AdItem(val ad: NativeAd?) : AdapterItem()
    data object HeaderItem : AdapterItem()
    data object LoadingItem : AdapterItem()
    data object EmptyItem : AdapterItem()

    // Fixed ids for the singleton rows, content-based ids for news and tbl rows
    val stableId: Long
        get() = when (this) {
            is HeaderItem -> 0L
            is NewsItem -> "news_${news.id}".hashCode().toLong()
            is TblItem -> "tbl_${data.data.id}".hashCode().toLong()
            is AdItem -> Long.MAX_VALUE - 1
            is LoadingItem -> Long.MAX_VALUE
            is EmptyItem -> Long.MAX_VALUE -2
        }
}

/*
 * A suspend closure over a CoroutineScope that returns the string TrendsApiFactory.loadInfosInBg
 * yields for the stored Context, unchanged and possibly null.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context

import com.welrovan.smart.android.news.trends.TrendsApiFactory

import kotlinx.coroutines.CoroutineScope

internal class DyApiServiceLoadCountryCodeClosure(private val context: Context) :
    suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        return TrendsApiFactory.loadInfosInBg(context)
    }
}

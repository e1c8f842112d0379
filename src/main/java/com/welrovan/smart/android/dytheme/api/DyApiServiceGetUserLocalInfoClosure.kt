/*
 * A suspend closure over a CoroutineScope that passes its stored Context and SharedPreferences to
 * TrendsApiFactory.getUserLocalInfo and returns that result, possibly null, unchanged.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.content.SharedPreferences

import com.welrovan.smart.android.news.trends.TrendsApiFactory
import com.welrovan.smart.android.news.trends.UserLocInfo

import kotlinx.coroutines.CoroutineScope

internal class DyApiServiceGetUserLocalInfoClosure(
    private val context: Context,
    private val pref: SharedPreferences
) : suspend (CoroutineScope) -> UserLocInfo? {

    override suspend fun invoke(scope: CoroutineScope): UserLocInfo? {
        return TrendsApiFactory.getUserLocalInfo(context, pref)
    }
}

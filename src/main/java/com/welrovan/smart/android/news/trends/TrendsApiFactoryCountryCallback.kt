/*
 * Chains a country lookup into a trends load for one TrendsCallback.
 */
package com.welrovan.smart.android.news.trends

import android.content.Context
import com.welrovan.smart.android.core.api.AppExecutors

class TrendsApiFactoryCountryCallback(private val context: Context, private val callback: TrendsCallback): ApiCallback {
    override fun onDone(success: Boolean, countryCode: String) {
        if (success) {
            TrendsApiFactory.loadTrend(context, countryCode, callback)
        } else {
            // onDone can come from loadCountry's network thread, so posting keeps the error on the
            // main thread, like loadTrend's results.
            AppExecutors.executeOnMainThread {
                callback.onError("No Country")
            }
        }
    }
}

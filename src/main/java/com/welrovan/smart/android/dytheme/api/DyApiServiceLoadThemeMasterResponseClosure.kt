/*
 * Sends the stored request body through DyApiService.apiService.getThemesMasterUpdated and returns
 * its NetworkResponse. apiService must be set first, or the non-null assertion throws.
 */
package com.welrovan.smart.android.dytheme.api

import kotlinx.coroutines.CoroutineScope

import okhttp3.RequestBody
import okhttp3.ResponseBody

internal class DyApiServiceLoadThemeMasterResponseClosure(private val requestBody: RequestBody) :
    suspend (CoroutineScope) -> NetworkResponse<ResponseBody> {

    override suspend fun invoke(scope: CoroutineScope): NetworkResponse<ResponseBody> {
        return DyApiService.apiService!!.getThemesMasterUpdated(requestBody)
    }
}

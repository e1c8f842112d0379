/*
 * Sends a version code to the server through DyApiService.apiService.updateUser and marks an app
 * update in progress around the call. The token from DyApiService.getToken goes through
 * DyApiService.toBase64, or an empty string is sent when there is none. On success the reply is
 * logged and update_needed is cleared in the app_version preferences. On 400 the JSON error
 * message is logged. A 403 or any other failure leaves the preferences as they are.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context

import androidx.core.content.edit

import kotlinx.coroutines.CoroutineScope

import org.json.JSONException
import org.json.JSONObject

internal class DyApiServiceUpdateAppVersionClosure(
    private val versionCode: Int,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        DyApiService.setAppUpdateInProgress(true)
        try {
        val appId = DyApiService.getToken()
        val response = DyApiService.apiService!!.updateUser(
            versionCode,
            appId?.let { DyApiService.toBase64(it) } ?: ""
        )
        if (response.code() == 403) {
            DyApiService.setAppUpdateInProgress(false)
            return
        }
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A missing body is logged as an empty JSON object.
            val responseBodyString = responseBody?.string() ?: "{}"
            DyApiService.logMessage("code:${response.code()}=> update appVersion Response: $responseBodyString")
            // commit = true writes the flag synchronously instead of through apply.
            context.getSharedPreferences("app_version", Context.MODE_PRIVATE).edit(commit = true) {
                putBoolean("update_needed", false)
            }
        }
        else {
            if (response.code() == 400) {
                val apiError = response.errorBody()
                if (apiError != null) {
                    try {
                        val apiErrorJson = JSONObject(apiError.string())
                        val message = apiErrorJson.getString("message")
                        DyApiService.logMessage(
                            message ?: "Unknown Error, Please try later while updating appVersion",
                            true
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        } finally {
        // Runs even if updateUser throws, so the in-progress flag is always cleared.
        DyApiService.setAppUpdateInProgress(false)
        }
    }
}

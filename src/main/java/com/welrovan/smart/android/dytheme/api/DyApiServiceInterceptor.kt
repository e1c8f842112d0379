/*
 * Adds the mobileuseruuidmain header to every outgoing OkHttp request and tracks network failures
 * in shared DyApiService state. A 200 response resets errorCount. A thrown exception increments
 * it, and past three it sets errorOnIntercept and rebuilds the client through initClient. Failures
 * become a synthetic 403 response with an empty body instead of propagating.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.SystemClock
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

// ------------------ Interceptor ------------------
class DyApiServiceInterceptor(private val uuid: String, private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        val ms = SystemClock.elapsedRealtime()
        return try {
            val originalRequest = chain.request()
            val requestBuilder = originalRequest.newBuilder()

            requestBuilder.addHeader("mobileuseruuidmain", uuid)
            val request = requestBuilder.build()
            // Cleared before each attempt, so the flag stays true only until the next request is
            // sent.
            DyApiService.errorOnIntercept = false
            val response = chain.proceed(request)
            DyApiService.logMessage("Java REQ ${request.url.encodedPath}=>  code: ${response.code}  : time:=> ${(SystemClock.elapsedRealtime() - ms)}ms\"")
            // Only 200 resets the count, and other status codes neither reset nor increment it.
            if (response.code == 200) {
                DyApiService.errorCount = 0
            }
            response
        } catch (e: Exception) {
            DyApiService.errorCount += 1
            // Example: with errorCount at 3, the next failure makes it 4 and triggers the client
            // rebuild.
            if (DyApiService.errorCount > 3) {
                DyApiService.errorOnIntercept = true
            }
            val originalRequest = chain.request()
            DyApiService.logMessage("Java Api Failed:=> ${originalRequest.url.encodedPath} : time:=> ${(SystemClock.elapsedRealtime() - ms)}ms", true)

            originalRequest.url.encodedPath.contains("featured", false)
            if (DyApiService.errorOnIntercept)
                DyApiService.initClient(uuid, context)
            Response.Builder()
                .request(originalRequest)
                .code(403)
                .message("Interceptor Error")
                .body(ResponseBody.create(null, ""))
                .protocol(Protocol.HTTP_1_1)
                .build()
        }

    }
}

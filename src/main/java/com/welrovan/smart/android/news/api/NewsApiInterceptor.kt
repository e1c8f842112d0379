package com.welrovan.smart.android.news.api

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the API key and the client id to every news request; an empty value is left out.
 */
class NewsApiInterceptor(
    private val key: String,
    private val clientId: String,
    private val context: Context
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // header() replaces any value of the same name already on the request, so exactly one key
        // goes out.
        if (key.isNotEmpty()) builder.header("x-api-key", key)
        if (clientId.isNotEmpty()) builder.header("X-Client-Id", clientId)
        return chain.proceed(builder.build())
    }
}

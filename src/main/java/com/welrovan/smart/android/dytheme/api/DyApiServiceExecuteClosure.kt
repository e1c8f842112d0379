/*
 * Sends a form-encoded HTTP request with HttpURLConnection and returns the successful response
 * text wrapped as a JSON OkHttp ResponseBody. For GET, the parameters become a query string. For
 * any other method, they are written as the request body. Responses outside 200..299 and thrown
 * exceptions both yield null, so callers cannot tell the two apart.
 */
package com.welrovan.smart.android.dytheme.api

import com.welrovan.smart.android.config.ServerConfig
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody

internal class DyApiServiceExecuteClosure(
    private val method: String,
    private val bodyParams: Map<String, String>,
    private val urlStr: String,
    private val headers: Map<String, String>
) : suspend (CoroutineScope) -> ResponseBody? {
    override suspend fun invoke(scope: CoroutineScope): ResponseBody? {
        return try {
            // For GET with body, append as query params
            val finalUrl = if (method == "GET" && bodyParams.isNotEmpty()) {
                val queryString = bodyParams.entries.joinToString("&") {
                    "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
                }
                "$urlStr?$queryString"
            } else urlStr

            val url = URL(ServerConfig.url(finalUrl))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 15000
                doInput = true
                useCaches = false
                // Only non-GET methods enable output, which matches the body write below.
                doOutput = method != "GET"

                // Default headers
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Caller headers are applied after the default, so a Content-Type in headers
                // replaces the form-encoded one.
                headers.forEach { (key, value) -> setRequestProperty(key, value) }
            }

            // Write body for POST/PUT/PATCH/DELETE
            if (method != "GET") {
                val writer = BufferedWriter(OutputStreamWriter(conn.outputStream, Charsets.UTF_8))
                writer.write(bodyParams.entries.joinToString("&") {
                    "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
                })
                writer.flush()
                writer.close()
            }

            val responseCode = conn.responseCode
            // For non-2xx codes the error stream is read, so the body is consumed even though the
            // result will be null.
            val responseText = (if (responseCode in 200..299) conn.inputStream else conn.errorStream)
                .bufferedReader()
                .use { it.readText() }

            if (responseCode in 200..299) {
                // The text is encoded with the media type's charset, UTF-8 here.
                ResponseBody.create(
                    "application/json; charset=utf-8".toMediaTypeOrNull(),
                    responseText
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }
}

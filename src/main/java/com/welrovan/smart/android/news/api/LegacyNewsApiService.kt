/*
 * Implements INewsService over plain HttpURLConnection instead of Retrofit, sending every request
 * under one fixed base URL with the API key and an optional client id as headers. The list calls
 * and report reasons go through execute. Execute encodes its parameter map as a query string for
 * GET, or as a form-style body for other methods. reportNews goes through post, which sends a JSON
 * body. Both helpers run on Dispatchers.IO and read the whole response as text. They map 2xx to
 * Success, other codes to Error with only the code, and thrown exceptions to Exception.
 */
package com.welrovan.smart.android.news.api

import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.dytheme.api.NetworkResponse
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

/**
 * apiKey is sent as x-api-key on every request. clientId is a mutable property read at request
 * time, so a change only affects later calls; while it is null, no X-Client-Id header is sent.
 */
class LegacyNewsApiService(private val apiKey: String, var clientId: String? = null) : INewsService {

    /**
     * Paths are appended directly, so "news" becomes ".../premium/news".
     */
    private val baseUrl = "https://newsfeed.example/backend/api/v1/premium/"

    override suspend fun loadNews(
        gl: String,
        hl: String,
        page: Int,
        size: Int
    ): NetworkResponse<ResponseBody> {
        return execute(
            urlStr = "news",
            method = "GET",
            bodyParams = mapOf(
                "gl" to gl,
                "hl" to hl,
                "page" to page,
                "size" to size
            )
        )
    }

    override suspend fun loadNewsByCategory(
        gl: String,
        hl: String,
        cId: Int,
        page: Int,
        size: Int
    ): NetworkResponse<ResponseBody> {
        // mapOf keeps insertion order, so the query comes out as gl, hl, cid, page, size.
        return execute(
            urlStr = "news",
            method = "GET",
            bodyParams = mapOf(
                "gl" to gl,
                "hl" to hl,
                "cid" to cId,
                "page" to page,
                "size" to size
            )
        )
    }

    @Throws(JSONException::class)
    override suspend fun reportNews(
        articleId: Int,
        reasonId: Int,
        description: String
    ): NetworkResponse<ResponseBody> {
        // JSONObject.put runs before post's try block, so a JSONException reaches the caller
        // instead of becoming NetworkResponse.Exception.
        val bodyJson = JSONObject().apply {
            put("articleId", articleId)
            put("reasonId", reasonId)
            put("description", description)
        }
        return post("report-news", bodyJson)
    }

    override suspend fun getAllReportReasons(): NetworkResponse<ResponseBody> {
        // This uses the defaults, a GET with no parameters, so the request goes to baseUrl +
        // "report-reasons".
        return execute(urlStr = "report-reasons")
    }

    /**
     * Generic executor (kotlinx.coroutines)
     */
    suspend fun execute(
        urlStr: String,
        method: String = "GET",
        contentType: String = "application/json; charset=utf-8",
        bodyParams: Map<String, Any> = emptyMap()
    ): NetworkResponse<ResponseBody> = withContext(Dispatchers.IO) {
        try {
            // Values are URL-encoded but keys are not. For example, gl="us", hl="pt BR", page=1,
            // size=20 gives "news?gl=us&hl=pt+BR&page=1&size=20".
            val finalUrl = if (method == "GET" && bodyParams.isNotEmpty()) {
                val query = bodyParams.map { (k, v) -> "$k=${java.net.URLEncoder.encode(v.toString(), "UTF-8")}" }.joinToString("&")
                "$urlStr?$query"
            } else urlStr

            // The joined URL passes through ServerConfig.url. If the result is malformed, the URL
            // constructor throws, and the catch below turns that into NetworkResponse.Exception.
            val url = URL(ServerConfig.url(baseUrl + finalUrl))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Both timeouts are 15 seconds.
                connectTimeout = 15000
                readTimeout = 15000
                doInput = true
                // Output is only enabled when a body will be written, which happens for methods
                // other than GET.
                doOutput = method != "GET"
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("x-api-key", apiKey)
                clientId?.let { setRequestProperty("X-Client-Id", it) }
            }

            if (method != "GET") {
                BufferedWriter(OutputStreamWriter(conn.outputStream, Charsets.UTF_8)).use {
                    // For non-GET methods, the same key=value&... encoding goes into the body
                    // instead. With an empty map, the body is empty.
                    val formData = bodyParams.map { "${it.key}=${java.net.URLEncoder.encode(it.value.toString(), "UTF-8")}" }.joinToString("&")
                    println("DATA => $formData")
                    it.write(formData)
                    it.flush()
                }
            }

            // Reading responseCode sends the request and blocks until the status arrives or the
            // read timeout expires.
            val code = conn.responseCode
            // The body is read fully into memory, from the error stream when the status is outside
            // 2xx.
            val responseText = (if (code in 200..299) conn.inputStream else conn.errorStream)
                .bufferedReader().use { it.readText() }

            // The text is always labelled as UTF-8 JSON, whatever Content-Type the server sent.
            return@withContext if (code in 200..299) {
                NetworkResponse.Success(
                    code,
                    okhttp3.ResponseBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        responseText
                    )
                )
            } else {
                // The error text is only printed here. The caller receives just the code and "HTTP
                // <code>".
                println("$finalUrl $code => $responseText")
                NetworkResponse.Error(code, "HTTP $code")
            }
        } catch (e: Exception) {
            // Timeouts, I/O failures and bad URLs are returned instead of thrown, so callers only
            // need to branch on NetworkResponse.
            e.printStackTrace()
            return@withContext NetworkResponse.Exception(e)
        }
    }

    /**
     * POST helper (dùng JSON body)
     */
    suspend fun post(path: String, bodyJson: JSONObject): NetworkResponse<ResponseBody> =
        withContext(Dispatchers.IO) {
            try {
                // No query is built here. The path is appended as given.
                val url = URL(ServerConfig.url(baseUrl + path))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doInput = true
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("x-api-key", apiKey)
                    clientId?.let { setRequestProperty("X-Client-Id", it) }
                }

                // The body is bodyJson's text in UTF-8, for example
                // {"articleId":5,"reasonId":2,"description":"spam"}.
                BufferedWriter(OutputStreamWriter(conn.outputStream, Charsets.UTF_8)).use {
                    it.write(bodyJson.toString())
                    it.flush()
                }

                val code = conn.responseCode
                val responseText = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    .bufferedReader().use { it.readText() }

                return@withContext if (code in 200..299) {
                    NetworkResponse.Success(
                        code,
                        ResponseBody.create(
                            "application/json; charset=utf-8".toMediaTypeOrNull(),
                            responseText
                        )
                    )
                } else {
                    // Unlike execute, this helper reads the error text but neither logs nor
                    // returns it.
                    NetworkResponse.Error(code, "HTTP $code")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A thrown exception becomes the block's value, just as in execute.
                NetworkResponse.Exception(e)
            }
        }
}

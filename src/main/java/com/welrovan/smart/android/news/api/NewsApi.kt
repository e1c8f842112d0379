/*
 * Wraps the network calls of the injected news interface into NetworkResponse results for the news
 * service. Every method runs its request inside NetworkApi.launch and maps the reply the same way:
 * a successful status with a body becomes Success holding the status code and the raw
 * ResponseBody. A successful status with a null body becomes Error with the text "Empty response".
 * Any other status becomes Error with the error body text. Callers must parse the returned body
 * themselves.
 */
package com.welrovan.smart.android.news.api

import com.welrovan.smart.android.dytheme.api.NetworkApi
import com.welrovan.smart.android.dytheme.api.NetworkResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * All requests go through api; this class only adds the status-to-result mapping.
 */
class NewsApi(val api: INewsApi) : INewsService {

    override suspend fun loadNews(gl: String, hl: String, page: Int, size: Int): NetworkResponse<ResponseBody> {
        return NetworkApi.launch {
            // The order differs from this method's signature: hl is passed before gl.
            val response = api.fetchNews(hl, gl, page, size)

            if (response.isSuccessful) {
                val body = response.body()
                // A success status can still carry no body, so null is turned into an Error rather
                // than passed on as Success.
                return@launch when (body != null) {
                    true -> {
                        NetworkResponse.Success(response.code(), body)
                    }
                    false -> {
                        NetworkResponse.Error(response.code(), "Empty response")
                    }
                }
            } else {
                // string() reads the whole error stream, so the message is null only when there is
                // no error body at all.
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        }
    }

    override suspend fun loadNewsByCategory(gl: String, hl: String, cId: Int, page: Int, size: Int): NetworkResponse<ResponseBody> {
        return NetworkApi.launch {
            // Same hl-then-gl order as loadNews, with cId placed before paging.
            val response = api.loadNewsByCategory(hl, gl, cId, page, size)

            if (response.isSuccessful) {
                val body = response.body()
                return@launch when (body != null) {
                    true -> {
                        NetworkResponse.Success(response.code(), body)
                    }
                    false -> {
                        NetworkResponse.Error(response.code(), "Empty response")
                    }
                }
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        }
    }

    override suspend fun reportNews(articleId: Int, reasonId: Int, description: String): NetworkResponse<ResponseBody> {
        // The JSON object is built before launch, so it is made once per call with these three
        // keys.
        val jsonReport = JSONObject()
        jsonReport.put("articleId", articleId)
        jsonReport.put("reasonId", reasonId)
        jsonReport.put("description", description)

        val jsonString = jsonReport.toString()

        // The !! assumes this media type string always parses.
        val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull()!!, jsonString.trimIndent())

        return NetworkApi.launch {
            val response = api.reportNews(requestBody)

            if (response.isSuccessful) {
                val responseBody = response.body()
                return@launch when (responseBody != null) {
                    true -> {
                        NetworkResponse.Success(response.code(), responseBody)
                    }
                    false -> {
                        NetworkResponse.Error(response.code(), "Empty response")
                    }
                }
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        }
    }

    override suspend fun getAllReportReasons(): NetworkResponse<ResponseBody> {
        return NetworkApi.launch {
            // Takes no parameters, and its result goes through the same mapping as the other
            // calls.
            val response = api.getAllReportReasons()

            if (response.isSuccessful) {
                val body = response.body()
                return@launch when (body != null) {
                    true -> {
                        NetworkResponse.Success(response.code(), body)
                    }
                    false -> {
                        NetworkResponse.Error(response.code(), "Empty response")
                    }
                }
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        }
    }
}

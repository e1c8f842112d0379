/*
 * Data-level news operations returned as NetworkResponse wrappers around the raw body. Unlike
 * INewsApi, the list methods take gl before hl, and implementations build the report body from
 * separate fields.
 */
package com.welrovan.smart.android.news.api

import com.welrovan.smart.android.dytheme.api.NetworkResponse
import okhttp3.ResponseBody
import org.json.JSONException

interface INewsService {

    suspend fun loadNews(
        gl: String,
        hl: String,
        page: Int,
        size: Int
    ): NetworkResponse<ResponseBody>
    suspend fun loadNewsByCategory(
        gl: String,
        hl: String,
        cId: Int,
        page: Int,
        size: Int
    ): NetworkResponse<ResponseBody>
    @Throws(JSONException::class)
    suspend fun reportNews(
        articleId: Int,
        reasonId: Int,
        description: String,
    ): NetworkResponse<ResponseBody>
    suspend fun getAllReportReasons(
    ): NetworkResponse<ResponseBody>

}

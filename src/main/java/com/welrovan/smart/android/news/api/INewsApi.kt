/*
 * Retrofit contract for a news backend whose suspend calls all return the raw
 * Response<ResponseBody>, so callers check the status and parse the JSON themselves. Both list
 * calls use the same "news" path. The only difference is that the category call adds a cid query
 * parameter.
 */
package com.welrovan.smart.android.news.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface INewsApi {
    /**
     * lấy dữ liệu qua cid
     * */
    @GET("news")
    suspend fun loadNewsByCategory(
        @Query("hl") hl: String,
        @Query("gl") gl: String,
        @Query("cid") cid: Int,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Response<ResponseBody>

    @GET("news")
    suspend fun fetchNews(
        @Query("hl") hl: String,
        @Query("gl") gl: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Response<ResponseBody>

    @POST("report-news")
    suspend fun reportNews(
        @Body body: RequestBody
    ): Response<ResponseBody>

    @GET("report-reasons")
    suspend fun getAllReportReasons(
    ): Response<ResponseBody>

    /**
     * Only this call sets the x-api-key header explicitly, passing the given string unchanged.
     */
    @GET("init")
    suspend fun init(
        @Header("x-api-key") header: String
    ): Response<ResponseBody>
}

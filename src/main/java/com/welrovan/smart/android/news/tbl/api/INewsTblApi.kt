/*
 * Defines a Retrofit suspend endpoint that posts an ApiRequest as the body and returns the
 * unparsed HTTP response.
 */
package com.welrovan.smart.android.news.tbl.api

import com.welrovan.smart.android.news.tbl.model.ApiRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface INewsTblApi {
    /**
     * Callers check the status and read the raw body themselves.
     */
    @POST("recommendations.get")
    suspend fun getRecommendations(@Body request: ApiRequest): Response<ResponseBody>
}

/*
 * Receives the weather request result and keeps the request's coordinates, source and city so that
 * failures reach WeatherApi with them. A successful body is cached on the callback thread, then
 * the listener and WeatherApi.runnable run on the main thread. HTTP errors go to handleApiError,
 * and network failures go to handleApiFailure.
 */
package com.welrovan.smart.android.weather.common

import android.content.Context
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.weather.models.OneCallResults
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class WeatherApiFetchWeatherFromApiCallback(
    private val context: Context,
    private val latitude: Double,
    private val longitude: Double,
    private val source: String,
    private val city: String?,
    private val listener: WeatherApi.WeatherListener
) : Callback<OneCallResults> {
    override fun onResponse(call: Call<OneCallResults>, response: Response<OneCallResults>) {
        // Cleared first so every response path resets the loading flag, including the HTTP error
        // branch.
        WeatherApi.loadingWeatherApi = false
        if (response.isSuccessful) {
            val result = response.body()
            if (result != null) {
                WeatherApi.cacheWeatherData(context, result)
                AppExecutors.executeOnMainThread {
                    listener.onResult(WeatherApi.WeatherResult.Success(result, false, city))
                    WeatherApi.runnable?.run()
                }
            } else {
                // Here runnable runs before the listener, the reverse of the success order.
                AppExecutors.executeOnMainThread {
                    WeatherApi.runnable?.run()
                    listener.onResult(WeatherApi.WeatherResult.Error("Empty response from server"))
                }
            }
        } else {
            WeatherApi.handleApiError(
                context, response.code(), latitude, longitude,
                source, city, listener
            )
        }
    }

    override fun onFailure(call: Call<OneCallResults>, t: Throwable) {
        WeatherApi.handleApiFailure(context, t, latitude, longitude, source, city, listener)
        // The flag is cleared only after handleApiFailure returns, and runnable then runs on the
        // calling thread, not through executeOnMainThread.
        WeatherApi.loadingWeatherApi = false
        WeatherApi.runnable?.run()
    }
}

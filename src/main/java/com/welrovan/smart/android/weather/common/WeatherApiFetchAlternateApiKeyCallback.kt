/*
 * Handles the reply to a key request. On success it parses the body as JSON, picks a field by SDK
 * level, saves the raw value in the weather preferences under sample, and passes
 * GameZopUtils.parseApiKey's result to callback. Every other outcome passes null.
 */
package com.welrovan.smart.android.weather.common

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import com.welrovan.smart.android.weather.util.GameZopUtils
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class WeatherApiFetchAlternateApiKeyCallback(
    private val callback: (String?) -> Unit,
    private val appContext: Context
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            val context = appContext
            try {
                // The return inside the inline run exits onResponse, so a missing body reports
                // null and stores nothing.
                val responseString = response.body()?.string() ?: run {
                    callback.invoke(null)
                    return
                }
                val obj = JSONObject(responseString)
                var code: String
                // API 25 and above read wcode and older versions read code; an absent field
                // becomes an empty string, which is still saved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    code = obj.optString("wcode", "")
                } else {
                    code = obj.optString("code", "")
                }
                WeatherApi.getWeatherPrefs(context).edit {
                    putString("sample", code)
                }
                callback.invoke(GameZopUtils.parseApiKey(context, code))
            } catch (e: Throwable) {
                callback.invoke(null)
            }
        } else {
            callback.invoke(null)
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        callback.invoke(null)

    }
}

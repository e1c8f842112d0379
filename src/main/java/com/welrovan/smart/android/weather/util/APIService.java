package com.welrovan.smart.android.weather.util;

import android.os.Build;

import com.welrovan.smart.android.weather.models.OneCallResults;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIService {
    /**
     * Must end in "/" for Retrofit, so "weather" resolves beneath it.
     */
    String OPEN_WEATHER_BASE_URL = "https://api.openweathermap.org/data/2.5/";
    String BANNER = "uploads/cmmconfig/appconfig_main.json";
    /**
     * Fixed when the interface loads: API 25 (N_MR1) and up use HTTPS on port 8443, while older
     * devices use plain HTTP.
     */
    String API = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? "https://launcher-files.example:8443" : "http://launcher-files.example";

    /**
     * GET Weather by geographic coordinates
     * @param latitude latitude
     * @param longitude longitude
     * @param units The unit in which the result will be returned. standard, metric, imperial
     * @param apiKey User API Key
     * @return JsonResponse of {@link OneCallResults} with Current Weather
     */
    @GET("weather")
    Call<OneCallResults> getCurrentWeatherByLatLng(
            @Query("lat") double latitude,
            @Query("lon") double longitude,
            @Query("units") @Unit.Units String units,
            @Query("appid") String apiKey);

    /**
     * Relative path, resolved against the Retrofit base URL.
     */
    @GET(BANNER)
    Call<ResponseBody> getApi();
}

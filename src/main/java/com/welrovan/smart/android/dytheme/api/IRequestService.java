/*
 * Declares one Retrofit GET that fetches a full URL as a raw body with a Cache-Control header,
 * plus base and master-file addresses.
 */
package com.welrovan.smart.android.dytheme.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Url;

public interface IRequestService {
    String BASE_URL = "https://theme-assets-a.example/";
    String URL = "https://theme-assets-b.example/result_master.json";

    @GET
    @Headers("Cache-Control: max-age=640000")
    Call<ResponseBody> loadUrl(@Url String url);
}

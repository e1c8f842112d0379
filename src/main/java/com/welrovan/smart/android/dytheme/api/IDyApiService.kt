/*
 * Declares the backend's HTTP endpoints for Retrofit to implement. They cover user creation,
 * update and reporting; theme and wallpaper listing, search, single items, download, likes and
 * master sync; and featured items. Every method is a suspend call returning the raw
 * Response<ResponseBody>, so callers must check the status code and parse the body themselves.
 * Form-encoded methods send their @Field values in an application/x-www-form-urlencoded body,
 * while the others put their values in the path or the query string.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IDyApiService {

    //Scope: Registers user with basic user info
    //Param:
    //  - mobileuseruuid: Header
    //  - token
    //  - install_id
    //  - region: User's Country Code
    //  - app_type
    //  - app_version: App version Code
    //  - l1 to l4
    @FormUrlEncoded
    @POST("muser/create")
    suspend fun createUser(
        @Header("mobileuseruuid")
        header: String,
        @Field("token")
        fcmTokenBase64: String,
        @Field("install_id")
        idBase64: String,
        @Field("region")
        countryCodeBase64: String,
        @Field("app_type")
        appTypeBase64: String,
        @Field("app_version")
        appVersion: Int,
        @Field("l1")
        l1Base64: String,
        @Field("l2")
        l2Base64: String,
        @Field("l3")
        l3Base64: String,
        @Field("l4")
        l4Base64: String
    ): Response<ResponseBody>

    //Scope: Updates user. Sends the app version and token
    //Param:
    //  - token
    //  - app_version: App version Code
    @FormUrlEncoded
    @POST("muser/update")
    suspend fun updateUser(
        @Field("app_version") version: Int,
        @Field("token") tokenBase64: String
    ): Response<ResponseBody>


    //Scope: Updates user. Sends the app version, token, l1 to l4 and region
    @FormUrlEncoded
    @POST("muser/update")
    suspend fun updateUserInfo(
        @Field("app_version") version: Int,
        @Field("token") tokenBase64: String,
        @Field("l1") l1Base64: String,
        @Field("l2") l2Base64: String,
        @Field("l3") l3Base64: String,
        @Field("l4") l4Base64: String,
        @Field("region") l5Base64: String
    ): Response<ResponseBody>


    /**
     * The page number becomes a query value, so page 2 requests themes/filter?page=2.
     */
    @GET("themes/filter")
    suspend fun getLatestThemes(
        @Query("page") page: Int
    ): Response<ResponseBody>


    /**
     * Retrofit URL-encodes the time string and sends it under the key lastThemeUpdate.
     */
    @GET("themes/since")
    suspend fun getRecentThemes(
        @Query("page") page: Int,
        @Query("lastThemeUpdate") time: String
    ): Response<ResponseBody>


    @GET("analytics/trending")
    suspend fun getTrending(
        @Query("type") type: String
    ): Response<ResponseBody>

    /**
     * The id fills the path segment, so categoryId 7 with page 1 requests
     * themes/category/7?page=1.
     */
    @GET("themes/category/{categoryId}")
    suspend fun getThemesByCategoryId(
        @Path("categoryId") categoryId: Int,
        @Query("page") page: Int
    ): Response<ResponseBody>

    @GET("themes/tag/{tagId}")
    suspend fun getThemesByTagId(
        @Path("tagId") tagId: Int,
        @Query("page") page: Int
    ): Response<ResponseBody>

    /**
     * Retrofit percent-encodes path values by default, so a locality that contains a slash stays a
     * single path segment.
     */
    @GET("themes/locality/{locality}")
    suspend fun getThemesByLocality(
        @Path("locality") locality: String,
        @Query("page") page: Int
    ): Response<ResponseBody>

    /**
     * The first argument fills the path, and the Int is sent under the query key "creator", not
     * "page", so ("abc", 2) requests themes/creator/abc?creator=2.
     */
    @GET("themes/creator/{creator}")
    suspend fun getThemesByCreator(
        @Path("creator") tagId: String,
        @Query("creator") page: Int
    ): Response<ResponseBody>

    @GET("themes/color/{colorId}")
    suspend fun getThemesByColorId(
        @Path("colorId") tagId: Int,
        @Query("page") page: Int
    ): Response<ResponseBody>

    /**
     * The no-cache header asks caches to revalidate instead of serving a stored copy. The id is a
     * String here, while download and like take an Int.
     */
    @Headers("Cache-control: no-cache")
    @GET("themes/view/{Id}")
    suspend fun getTheme(
        @Path("Id") themeId: String
    ): Response<ResponseBody>

    @GET("themes/download/{Id}/file")
    suspend fun downloadTheme(
        @Path("Id") themeId: Int
    ): Response<ResponseBody>

    @PATCH("themes/update/{Id}/like")
    suspend fun likeTheme(
        @Path("Id") themeId: Int
    ): Response<ResponseBody>

    @GET("themes/search")
    suspend fun searchTheme(
        @Query("query") query: String,
        @Query("page") page: Int
    ): Response<ResponseBody>


    /**
     * The wallpaper calls below repeat the theme calls' paths and parameters, under wallpapers/
     * instead of themes/.
     */
    @GET("wallpapers/filter")
    suspend fun getLatestWallpapers(
        @Query("page") page: Int
    ): Response<ResponseBody>


    @GET("wallpapers/since")
    suspend fun getRecentWallpapers(
        @Query("page") page: Int,
        @Query("lastWallpaperUpdate") time: String
    ): Response<ResponseBody>


    @GET("wallpapers/category/{categoryId}")
    suspend fun getWallpapersByCategoryId(
        @Path("categoryId") categoryId: Int,
        @Query("page") page: Int
    ): Response<ResponseBody>

    @GET("wallpapers/tag/{tagId}")
    suspend fun getWallpapersByTagId(
        @Path("tagId") tagId: Int,
        @Query("page") page: Int
    ): Response<ResponseBody>

    @GET("wallpapers/locality/{locality}")
    suspend fun getWallpapersByLocality(
        @Path("locality") locality: String,
        @Query("page") page: Int
    ): Response<ResponseBody>

    /**
     * As with themes, the Int is sent under the query key "creator", so ("abc", 2) requests
     * wallpapers/creator/abc?creator=2.
     */
    @GET("wallpapers/creator/{creator}")
    suspend fun getWallpapersByCreator(
        @Path("creator") tagId: String,
        @Query("creator") page: Int
    ): Response<ResponseBody>

    @GET("wallpapers/color/{colorId}")
    suspend fun getWallpapersByColorId(
        @Path("colorId") colorId: Int,
        @Query("page") page: Int
    ): Response<ResponseBody>

    /**
     * The caller builds the RequestBody, which carries its own content type. The header keeps the
     * response from being served from a cache without revalidation.
     */
    @Headers("Cache-control: no-cache")
    @POST("themes/master")
    suspend fun getThemesMasterUpdated(
        @Body requestBody: RequestBody
    ): Response<ResponseBody>

    @Headers("Cache-control: no-cache")
    @POST("wallpapers/master")
    suspend fun getWallpaperMasterUpdated(
        @Body requestBody: RequestBody
    ): Response<ResponseBody>

    @Headers("Cache-control: no-cache")
    @GET("wallpapers/view/{Id}")
    suspend fun getWallpaper(
        @Path("Id") wallId: String
    ): Response<ResponseBody>

    @GET("wallpapers/download/{Id}/file")
    suspend fun downloadWallpaper(
        @Path("Id") wallId: Int
    ): Response<ResponseBody>

    @PATCH("wallpapers/update/{Id}/like")
    suspend fun likeWallpaper(
        @Path("Id") wallId: Int
    ): Response<ResponseBody>

    @GET("wallpapers/search")
    suspend fun searchWallpaper(
        @Query("query") query: String,
        @Query("page") page: Int
    ): Response<ResponseBody>


    /**
     * Both values are sent as form fields in a POST body, not as query parameters.
     */
    @FormUrlEncoded
    @POST("topitems/featured")
    suspend fun getTopItems(
        @Field("l3") l3: String,
        @Field("l5") l5: String
    ): Response<ResponseBody>

    /**
     * The four strings are form-encoded exactly as given, so any other encoding is up to the
     * caller.
     */
    @FormUrlEncoded
    @POST("muser/report")
    suspend fun report(
        @Field("itemId") idBase64: String,
        @Field("itemType") typeBase64: String,
        @Field("reason") titleBase64: String,
        @Field("additionalnotes") additionalBase64: String
    ): Response<ResponseBody>


}

/*
 * Declares the backend calls the app uses, each returning the project's NetworkResponse wrapper
 * around a ResponseBody instead of a Retrofit Response. Method names and parameters match
 * IDyApiService one to one for every call except createUser, which has no counterpart here. The
 * out projection lets an implementation return a NetworkResponse typed to any ResponseBody
 * subtype, while callers can only read values as ResponseBody.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody

interface INetworkService {

    /**
     * The Int version and String token match the two fields that IDyApiService.updateUser posts.
     */
    suspend fun updateUser(
        version: Int,
        tokenBase64: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>

    /**
     * Takes the same seven values as IDyApiService.updateUserInfo, where the seventh is posted
     * under the key "region".
     */
    suspend fun updateUserInfo(
        version: Int,
        tokenBase64: String,
        l1Base64: String,
        l2Base64: String,
        l3Base64: String,
        l4Base64: String,
        l5Base64: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>

    suspend fun getLatestThemes(
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>

    /**
     * lastThemeUpdate is a plain String, so nothing at this level checks its format.
     */
    suspend fun getRecentThemes(
        page: Int,
        lastThemeUpdate: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>

    suspend fun getTrending(
        type: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>

    suspend fun getThemesByCategoryId(
        categoryId: Int,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getThemesByTagId(
        tagId: Int,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getThemesByLocality(
        locality: String,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    /**
     * Unlike IDyApiService, the first parameter is named creator, and page lines up with the Int
     * that IDyApiService sends under the query key "creator".
     */
    suspend fun getThemesByCreator(
        creator: String,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getThemesByColorId(
        colorId: Int,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    /**
     * themeId is a String here but an Int in downloadTheme and likeTheme, so a caller holding one
     * form must convert it for the other.
     */
    suspend fun getTheme(
        themeId: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun downloadTheme(
        themeId: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun likeTheme(
        themeId: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun searchTheme(
        query: String,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getLatestWallpapers(
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    /**
     * Same shape as getRecentThemes, with the cutoff named lastWallpaperUpdate.
     */
    suspend fun getRecentWallpapers(
        page: Int,
        lastWallpaperUpdate: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getWallpapersByCategoryId(
        categoryId: Int,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getWallpapersByTagId(
        tagId: Int,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getWallpapersByLocality(
        locality: String,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getWallpapersByCreator(
        creator: String,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getWallpapersByColorId(
        colorId: Int,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    /**
     * The caller supplies the whole request body, so its shape and content type are decided
     * outside this interface.
     */
    suspend fun getThemesMasterUpdated(
        requestBody: RequestBody
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun getWallpaperMasterUpdated(
        requestBody: RequestBody
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    /**
     * wallId is a String here but an Int in downloadWallpaper and likeWallpaper.
     */
    suspend fun getWallpaper(
        wallId: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun downloadWallpaper(
        wallId: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun likeWallpaper(
        wallId: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    suspend fun searchWallpaper(
        query: String,
        page: Int
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    /**
     * l3 and l5 match the two form fields of IDyApiService.getTopItems.
     */
    suspend fun getTopItems(
        l3: String,
        l5: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


    /**
     * The four strings match, in order, the itemId, itemType, reason and additionalnotes fields of
     * IDyApiService.report.
     */
    suspend fun report(
        idBase64: String,
        typeBase64: String,
        titleBase64: String,
        additionalBase64: String
    ): com.welrovan.smart.android.dytheme.api.NetworkResponse<out ResponseBody>


}

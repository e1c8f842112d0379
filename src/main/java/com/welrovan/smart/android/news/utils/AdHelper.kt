/*
 * Keeps per-ad-unit timestamps of the last load start, success and error, and decides from them
 * whether a new native ad request may go out; callers mark loading, then loaded or error.
 */
package com.welrovan.smart.android.news.utils

object AdHelper {
    private var lastAdMobNativeAdTimeErrorMap = mutableMapOf<String, Long>()
    private var lastAdMobNativeAdTimeMap = mutableMapOf<String, Long>()
    private var lastAdMobNativeAdLoadingMap = mutableMapOf<String, Long>()

    @JvmStatic
    fun setAdMobNativeLoading(unit: String) {
        lastAdMobNativeAdLoadingMap[unit] = System.currentTimeMillis()
    }
    @JvmStatic
    fun shouldShowAdMobNative(unit: String): Boolean {
        val loadingTime = lastAdMobNativeAdLoadingMap[unit] ?: 0
        // An unfinished load blocks the unit for 60 seconds and overrides the error and success
        // checks; setting the mark back to 0 clears it.
        if (loadingTime > 0) return (System.currentTimeMillis() - loadingTime) > 60_000 // Skip if last attempt was within 1 minute
        val errorTime = lastAdMobNativeAdTimeErrorMap[unit] ?: 0
        if (errorTime > 0) return (System.currentTimeMillis() - errorTime) > 300_000 // Allow the ad after 5 min error
        else{
            // A unit never loaded reads 0, so it is allowed; one loaded 90 seconds ago is refused
            // until 120 seconds have passed.
            val isSuccess = (System.currentTimeMillis() - (lastAdMobNativeAdTimeMap[unit] ?: 0)) > 120_000
            if (isSuccess) return true // Allow the ad after 2 min success
            return false
        }
    }
    @JvmStatic
    fun setAdMobNativeLoaded(unit: String) {
        lastAdMobNativeAdTimeMap[unit] = System.currentTimeMillis()
        lastAdMobNativeAdLoadingMap[unit] = 0L
        lastAdMobNativeAdTimeErrorMap[unit] = 0L
    }
    @JvmStatic
    fun setAdMobNativeError(unit: String) {
        lastAdMobNativeAdLoadingMap[unit] = 0L
        lastAdMobNativeAdTimeErrorMap[unit] = System.currentTimeMillis()
    }
}

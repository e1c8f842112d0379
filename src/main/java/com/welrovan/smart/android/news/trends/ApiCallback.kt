/*
 * Receives the outcome of a country lookup, and a failure comes with an empty code.
 */
package com.welrovan.smart.android.news.trends

interface ApiCallback {
    fun onDone(success: Boolean, countryCode:String)
}

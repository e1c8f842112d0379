package com.welrovan.smart.android.news.trends

/** Told the trending searches of the user's country, or why there are none. */
interface TrendsCallback {
    /** The list may be changed (callers shuffle it). */
    fun onSuccess(trends: MutableList<String>)

    /**
     * Called instead of onSuccess when no trends can be given.
     */
    fun onError(msg: String)
}

/*
 * Models the outcome of a network call as one of three sealed cases, so callers can branch
 * exhaustively with when. Success carries a typed body and its status code. Error carries a code
 * and an optional raw error body. Exception stands for a failure with no HTTP response and reports
 * code -1. The base class returns null bodies by default, so each case overrides only what it has.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.ResponseBody

sealed class NetworkResponse<out EntityType> {
    abstract val isSuccessful: Boolean
    abstract fun code(): Int
    open fun body(): EntityType? = null
    open fun errorBody(): ResponseBody? = null

    data class Success<T>(
        private val responseCode: Int,
        private val responseBody: T
    ) : NetworkResponse<T>() {
        override val isSuccessful: Boolean
            get() = true

        override fun body(): T = responseBody

        override fun code(): Int {
            return responseCode
        }

    }


    data class Error(
        private val responseCode: Int,
        private val message: String?,
        private val errorResponseBody: ResponseBody? = null,
        private val exception: Throwable? = null
    ) : NetworkResponse<Nothing>() {
        override val isSuccessful: Boolean
            get() = false

        override fun errorBody(): ResponseBody? = errorResponseBody

        override fun code(): Int = responseCode
    }


    data class Exception(
        private val throwable: Throwable?= null
    ): NetworkResponse<Nothing>() {
        override val isSuccessful: Boolean
            get() = false

        override fun code(): Int = -1
    }

}

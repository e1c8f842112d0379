/*
 * Models a load as in progress, succeeded with data, or failed with an exception.
 */
package com.welrovan.smart.android.dytheme.vm

sealed class DataState<out T> {
    data class Success<out T>(val data: T) : DataState<T>()
    data class Error(val exception: Exception) : DataState<Nothing>()
    data object Loading : DataState<Nothing>()
}

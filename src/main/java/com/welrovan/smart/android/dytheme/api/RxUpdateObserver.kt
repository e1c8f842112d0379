/*
 * A single-method callback that reports whether an update is currently loading.
 */
package com.welrovan.smart.android.dytheme.api

fun interface RxUpdateObserver {
    fun onUpdate(loading: Boolean)
}

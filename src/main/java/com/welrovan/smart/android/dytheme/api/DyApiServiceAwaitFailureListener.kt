/*
 * Adapts a Play services task failure callback to a coroutine by resuming the stored continuation
 * with the reported exception.
 */
package com.welrovan.smart.android.dytheme.api

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class DyApiServiceAwaitFailureListener<T>(val continuation: Continuation<T?>) :
    OnFailureListener {
    override fun onFailure(exception: Exception) {
        continuation.resumeWithException(exception)
    }
}

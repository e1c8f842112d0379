/*
 * Resumes a stored coroutine continuation normally with whatever nullable value the callback
 * receives, including null.
 */
package com.welrovan.smart.android.dytheme.api

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DyApiServiceAwaitResumeClosure<T>(val continuation: Continuation<T?>) :
    ((T?) -> Unit) {
    override fun invoke(t: T?) {
        continuation.resume(t)
    }
}

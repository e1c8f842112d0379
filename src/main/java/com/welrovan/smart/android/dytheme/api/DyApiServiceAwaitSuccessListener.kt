/*
 * Adapts a function into a Play Services OnSuccessListener that passes each task result to it.
 */
package com.welrovan.smart.android.dytheme.api

import com.google.android.gms.tasks.OnSuccessListener

internal class DyApiServiceAwaitSuccessListener(private val function: (Any?) -> Unit) :
    OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        return function(result)
    }
}

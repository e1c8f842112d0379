/*
 * Adapts a plain lambda into a LiveData Observer and passes each onChanged value to it. Equality
 * and hashing go through the wrapped function, so two adapters around the same lambda count as
 * equal.
 */
package com.welrovan.smart.android.dytheme.fragment

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

internal class BaseSectionListFragmentObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

    override fun equals(other: Any?): Boolean {
        // Only objects that are both Observer and FunctionAdapter can match.
        if (other is Observer<*> && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(value: Any?) {
        function(value)
    }
}

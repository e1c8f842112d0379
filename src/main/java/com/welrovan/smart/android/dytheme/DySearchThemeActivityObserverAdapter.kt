/*
 * Wraps a Kotlin function as a LiveData Observer and passes each changed value to it unchanged.
 * Equality and hashing both use getFunctionDelegate, so two adapters around one function count as
 * the same observer.
 */
package com.welrovan.smart.android.dytheme

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class DySearchThemeActivityObserverAdapter(private val function: (t: Any?) -> Unit) :
    Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    // Two adapters are equal when they wrap the same function.
    override fun equals(other: Any?): Boolean {
        // An Observer that does not also implement FunctionAdapter is never equal, even if it
        // behaves the same.
        return if (other is Observer<*> && other is FunctionAdapter) {
            getFunctionDelegate() == other.getFunctionDelegate()
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }
}

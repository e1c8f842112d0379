/*
 * Suspend function object that, when invoked, asks the repository to load items remotely for the
 * context and passes the callback through unchanged.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class DyRepositoryLoadItemsClosure<T>(
    private val repository: DyRepository<T>,
    private val context: Context,
    private val callback: suspend (List<T>, Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.loadRemote(context, callback)
    }
}

/*
 * Suspend function object that, when invoked, sends the repository's current loading value to the
 * onUpdate of every registered observer.
 */
package com.welrovan.smart.android.dytheme.repository

import kotlinx.coroutines.CoroutineScope

internal class DyRepositoryLoadItemsNotifyClosure<T>(
    private val repository: DyRepository<T>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.observers.values.forEach { observer ->
            observer.onUpdate(repository.loading)
        }
    }
}

/*
 * Runs DyApiService.init as a suspend closure, logging its result and duration. It returns whether
 * DyApiService.apiService is non-null, not the init result itself. Each return path sets
 * DyApiService.initializing to false.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.SystemClock

import com.welrovan.smart.android.dytheme.db.InitResult

import kotlinx.coroutines.CoroutineScope

internal class DyApiServiceInitActClosure(private val context: Context) :
    suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        var attempt = 1
        // Starting at 1 with a bound of 2, the body runs once. Any result other than SUCCESS or
        // ATTEMPT_FAILED bumps attempt to 2 and ends the loop.
        while (attempt < 2) {
            val startTime = SystemClock.elapsedRealtime()
            DyApiService.logMessage("Initializing: attempt:=> $attempt")
            val result = DyApiService.init(context, attempt)
            val timeTaken = SystemClock.elapsedRealtime() - startTime
            DyApiService.logMessage("Initializing result:=> $result : time:=> ${timeTaken}ms")
            when (result) {
                InitResult.SUCCESS -> {
                    DyApiService.logMessage("Initialization success")
                    DyApiService.initializing = false
                    return DyApiService.apiService != null
                }
                InitResult.ATTEMPT_FAILED -> {
                    DyApiService.logMessage("Initialization timeout")
                    DyApiService.initializing = false
                    return DyApiService.apiService != null
                }
                else -> attempt++
            }
        }

        DyApiService.initializing = false
        return DyApiService.apiService != null
    }
}

/*
 * Drives DyApiService.init as a suspend closure that stops when the scope is cancelled, logging
 * each result and its duration. SUCCESS, ATTEMPT_FAILED and FAILED_NO_NETWORK end it at once.
 * FAILED_NO_TOKEN waits 500 ms and retries. Each return, and leaving the loop, sets
 * DyApiService.initializing to false; nothing is returned.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.SystemClock

import com.welrovan.smart.android.dytheme.db.InitResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class DyApiServiceInitDyClosure(private val context: Context) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var attempt = 1
        // The attempt bound is reset on each FAILED_NO_TOKEN, so only scope cancellation ends a
        // run of those results.
        while (scope.isActive && attempt < 2) {
            val startTime = SystemClock.elapsedRealtime()
            val result = DyApiService.init(context, attempt)
            val timeTaken = SystemClock.elapsedRealtime() - startTime
            DyApiService.logMessage("Initializing dy result:=> $result: time:=> ${timeTaken}ms")
            when (result) {
                InitResult.SUCCESS -> {
                    DyApiService.logMessage("Initialization dy success")
                    DyApiService.initializing = false
                    return
                }

                InitResult.ATTEMPT_FAILED -> {
                    DyApiService.logMessage("Initialization dy timeout")
                    DyApiService.initializing = false
                    return
                }
                InitResult.FAILED_NO_NETWORK -> {
                    DyApiService.logMessage("Initialization dy timeout")
                    DyApiService.initializing = false
                    return
                }
                else -> {
                    // Example: FAILED_NO_TOKEN raises attempt to 2, then resets it to 1, so the
                    // loop repeats. Any other result leaves it at 2, and the loop ends.
                    attempt++
                    // Without a token, wait and start over from the first attempt
                    if (result == InitResult.FAILED_NO_TOKEN) {
                        delay(500)
                        attempt = 1
                    }
                }
            }
        }

        DyApiService.initializing = false
    }
}

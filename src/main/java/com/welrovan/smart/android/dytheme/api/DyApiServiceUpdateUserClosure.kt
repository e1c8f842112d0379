/*
 * Picks one user-sync request using two flags in the "GameZop" shared preferences, sends it
 * through DyApiService and logs the status it returns. As a suspend function taking a
 * CoroutineScope, an instance can be passed where such a block is expected.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class DyApiServiceUpdateUserClosure(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    // Sends pending user info first, otherwise a pending Firebase token, and logs the result
    override suspend fun invoke(scope: CoroutineScope) {
        val sharedPreferences = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        val isPendingLData = sharedPreferences.getBoolean("pending_l_data", false)
        val isPendingFirebase = sharedPreferences.getBoolean("pending_firebase", false)

        // Pending user info wins when both flags are set, and a null status is logged as
        // "success".
        val status: String? = when {
            isPendingLData -> DyApiService.updateUserInfo(context)
            isPendingFirebase -> {
                // With no token, nothing is sent and nothing is logged.
                val token = DyApiService.getToken() ?: return
                DyApiService.updateFirebaseToken(context, token)
            }
            else -> {
                DyApiService.logMessage("User Status: Up to date")
                return
            }
        }

        DyApiService.logMessage("firebase_status: ${status ?: "success"} ")
    }
}

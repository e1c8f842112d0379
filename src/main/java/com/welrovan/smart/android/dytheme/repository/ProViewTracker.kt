/*
 * Treats a uuid as viewed only within 24 hours of its last markViewed call.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

class ProViewTracker(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "pro_log"
        private const val KEY_PREFIX = "time"
    }

    fun markViewed(uuid: String) {
        prefs.edit {
            putLong("${KEY_PREFIX}_$uuid", System.currentTimeMillis())
        }
    }

    fun isViewed(uuid: String): Boolean {
        val timestamp = prefs.getLong("${KEY_PREFIX}_$uuid", 0L)
        // The window is 86,400,000 ms; an unseen uuid reads as 0, so the difference far exceeds it
        // and the result is false.
        return (System.currentTimeMillis() - timestamp) < (24 * 60 * 60 * 1000) // 24h
    }
}

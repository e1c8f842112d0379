/*
 * Records when each news item was viewed in a SharedPreferences file named per TagType, under keys
 * "time_<id>" holding the current time in milliseconds. isViewed only checks that a stored
 * timestamp is positive, and cleanupIfNeeded trims the file back to the newest entries once it
 * grows past the limit.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.welrovan.smart.android.dytheme.db.TagType

class NewsViewTracker(context: Context, val prefix: TagType) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("view_logs_" + prefix.name, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "view_logs"
        private const val KEY_PREFIX = "time"
        private const val MAX_ITEMS = 500 // safety trim
    }

    fun markViewed(newsId: String) {
        prefs.edit {
            putLong("${KEY_PREFIX}_$newsId", System.currentTimeMillis())
        }
    }

    fun isViewed(newsId: String): Boolean {
        val timestamps = prefs.getLong("${KEY_PREFIX}_$newsId", 0L)
        return timestamps > 0L
    }

    fun cleanupIfNeeded() {
        val all = prefs.all
        val entries = all.filterKeys { key ->
            key.startsWith(KEY_PREFIX)
        }
        val timestamps = entries.entries
            .mapNotNull { entry ->
                val ts = entry.value as? Long ?: return@mapNotNull null
                entry.key to ts
            }

        // With 503 timestamps the list is sorted newest first and the 3 oldest keys are removed in
        // one edit; with 500 or fewer nothing changes.
        if (timestamps.size > MAX_ITEMS) {
            val sorted = timestamps.sortedByDescending { it.second }
            val toKeep = sorted.take(MAX_ITEMS).map { it.first }.toSet()
            val toRemove = sorted
                .drop(MAX_ITEMS)
                .map { it.first }

            prefs.edit().apply {
                toRemove.forEach { key -> remove(key) }
            }.apply()
        }
    }
}

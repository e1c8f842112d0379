/*
 * One stored news item as a row in the news table, with timestamps for when it was first saved and
 * when it was last refreshed.
 */
package com.welrovan.smart.android.news.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "news")
data class NewsEntity(
    @PrimaryKey
    val id: Int,
    val title: String,
    val description: String,
    val imageUrl: String,
    val link: String,
    val publishedAt: Long, // timestamp
    val tags: List<String>,
    val sourceName: String,
    val categoryName: String,
    val language: String,
    val logoUrl: String,
    val feedId: Int,
    val sourceId: Int,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

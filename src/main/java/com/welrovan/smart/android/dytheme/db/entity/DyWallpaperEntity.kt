package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Room ignores id 0 on insert and generates a key, so new rows keep the default; the constructor
 * fields are the stored columns.
 */
data class DyWallpaperEntity(
    @PrimaryKey(autoGenerate = true) val id: Int=0,
    val serverId: Int,
    val uuid: String,
    val version: Int=1,
    val name: String,
    val creator: String,
    val thumb: String,
    var downloads: Int=0,
    var views: Int=0,
    var likes: Int=0,
    val status: Int=1,
    val tags: List<Int> = emptyList(),
    val categories: List<Int> = emptyList(),
    val colors: List<Int> = emptyList(),
    val locality: List<String> = emptyList(),
    val isPro: Int=0,
    val filePath: String,
    var updatedAt: Long,
    var createdAt: Long,
    var isTop: Int=0,
    var synced: Int,
    var localCreatedAt: Long=0,
    var localUpdatedAt: Long=0,
) {
    /**
     * Fields marked with Ignore are not stored, so they reset to their defaults whenever a row is
     * read back and must be filled in again.
     */
    @Ignore
    var isDownloaded: Boolean = false

    @Ignore
    var isLiked: Boolean = false

    @Ignore
    var isViwed: Boolean = false

    @Ignore
    var fileSizeFormatted: String = ""

    @Ignore
    var categoriesList: List<DyCategoryEntity> = emptyList()

    @Ignore
    var colorsList: List<DyColorsEntity> = emptyList()

    @Ignore
    var tagsList: List<DyTagsEntity> = emptyList()
}

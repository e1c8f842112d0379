/*
 * Maps one wallpaper record to the Room table dy_wallpapers, where constructor properties become
 * columns and some are renamed through ColumnInfo, such as uuid stored as md_5. Properties
 * declared in the body under Ignore are not persisted, so they exist only on the in-memory object.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "dy_wallpapers")
data class DyWallpaperEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "local_id") val id: Int=0,
    @ColumnInfo(name = "server_id") val serverId: Int,
    @ColumnInfo(name = "md_5") val uuid: String,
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
    @ColumnInfo(name = "server_db_updated_time") var updatedAt: Long,
    @ColumnInfo(name = "publish_date") var createdAt: Long,
    var isTop: Int=0,
    var synced: Int,
    @ColumnInfo(name = "local_created_date") var localCreatedAt: Long=0,
    @ColumnInfo(name = "local_updated_date") var localUpdatedAt: Long=0,
) {
    /**
     * Not a column, so after a row is read this is false again, whatever was set before saving.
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

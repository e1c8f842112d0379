/*
 * Maps one row of the dy_themes Room table to a theme, plus @Ignore fields for runtime state such
 * as download, like and update flags and the resolved category, color and tag entities. toJSon
 * turns the theme into a JSONObject and flattens the id lists into comma-separated strings.
 * checkIfNeedsUpdate caches its answer in updateAvailable, so isDownloaded must be set before the
 * first call.
 */
package com.welrovan.smart.android.dytheme.db.entity

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import org.json.JSONArray
import org.json.JSONObject

@Entity(tableName = "dy_themes")
data class DyThemeEntity(
	@PrimaryKey(autoGenerate = true) @ColumnInfo(name = "local_id") val id: Int = 0,
	@ColumnInfo(name = "server_id") val serverId: Int,
	@ColumnInfo(name = "md_5") val uuid: String,
	val version: Int,
	val name: String,
	@ColumnInfo(name = "package_name") val packageName: String,
	val creator: String,
	val thumb: String,
	var downloads: Int = 0,
	var views: Int = 0,
	var likes: Int = 0,
	var status: Int = 1,
	val screens: List<String> = emptyList(),
	val tags: List<Int> = emptyList(),
	val categories: List<Int> = emptyList(),
	val colors: List<Int> = emptyList(),
	val locality: List<String> = emptyList(),
	val isPro: Int = 0,
	val icon: String,
	val promo: String,
	val filePath: String,
	val rating: Float,
	@ColumnInfo(name = "server_db_updated_time") var updatedAt: Long,
	@ColumnInfo(name = "publish_date") var createdAt: Long,
	var isTop: Int = 0,
	@ColumnInfo(name = "source_id") val sourceId: Int = 0,
	val minSdk: Int = 17,
	val ratio: Float,
	var synced: Int,
	@ColumnInfo(name = "local_created_date") var localCreatedAt: Long = 0,
	@ColumnInfo(name = "local_updated_date") var localUpdatedAt: Long = 0,
	val themeType: ThemeType
) {
	@Ignore
	var isDownloaded: Boolean = false

	@Ignore
	var isLiked: Boolean = false

	@Ignore
	var isViewed: Boolean = false

	/**
	 * Null means the update check has not run yet; checkIfNeedsUpdate fills this in.
	 */
	@Ignore
	var updateAvailable: Boolean? = null

	@Ignore
	var categoriesList: List<DyCategoryEntity> = emptyList()

	@Ignore
	var colorsList: List<DyColorsEntity> = emptyList()

	@Ignore
	var tagsList: List<DyTagsEntity> = emptyList()

	@Ignore
	var fileSizeFormatted: String = ""

	@Ignore
	var updateScreenHeight: Boolean = false

	fun toJSonString(tagsStr: List<String> = listOf()): String {
		return "{}"
	}

	fun toJSon(tagsStr: List<String> = listOf()): JSONObject {
		val screenUrl = JSONArray()
		this.screens.forEach { screen ->
			screenUrl.put(screen)
		}
		val tagsArray = JSONArray()
		tagsStr.forEach { tag ->
			tagsArray.put(tag)
		}

		val locality = JSONArray()
		locality.put("All")

		val obj = JSONObject()
		obj.put("uuid", this.uuid)
		obj.put("version", this.version)
		obj.put("name", this.name)
		obj.put("packageName", this.packageName)
		obj.put("urlDownload", "https://play.google.com/store/apps/details?id=${this.packageName}")
		obj.put("icon", this.icon)
		obj.put("promo", this.promo)
		obj.put("urlThumb", this.thumb)
		obj.put("downloads", this.downloads)
		obj.put("rating", this.rating)
		obj.put("views", this.views)
		obj.put("likes", this.likes)
		obj.put("tags", tagsArray)
		// For example, tags [3, 7] becomes "3,7", and an empty list gives "".
		obj.put("tagsInt", this.tags.joinToString(","))
		obj.put("categoriesInt", this.categories.joinToString(","))
		obj.put("colorsInt", this.colors.joinToString(","))
		obj.put("screens", screenUrl)
		obj.put("time", this.updatedAt)
		obj.put("created", this.createdAt)
		obj.put("minSdk", this.minSdk)
		obj.put("ratio", this.ratio)
		obj.put("locality", locality)
		return obj
	}

	fun checkIfNeedsUpdate(context: Context): Boolean {

		// Only the first call computes the result; later calls return the cached value even if
		// isDownloaded or the stored version has changed, unless updateAvailable is reset to null.
		return updateAvailable ?: run {
			// Version 1 or a theme that is not downloaded gives false without reading prefs; with
			// version 3 and a stored version of 2, 2 < 3 gives true.
			this.updateAvailable = if (version != 1 && isDownloaded) {
				DyLocalPrefRepository.loadThemeVersion(context, packageName, version) < version
			} else {
				false
			}
			// The !! cannot fail because the field was assigned on the line above.
			this.updateAvailable!!
		}
	}

	fun isPremium(): Boolean {
		// Only exactly 1 counts as premium; any other value is false.
		return isPro == 1
	}

	fun isInstalled(): Boolean {
		return isDownloaded
	}

	/**
	 * The match is on packageName, not on the display name.
	 */
	fun isApplied(name: String): Boolean {
		return this.packageName == name
	}

	fun markUpdateHeight(mark: Boolean) {
		this.updateScreenHeight = mark
	}
}

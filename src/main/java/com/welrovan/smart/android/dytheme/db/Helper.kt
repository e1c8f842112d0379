/*
 * Seeds the database with categories, tags and colors read from two zipped JSON assets bundled
 * with the app. The theme archive is processed first and the wallpaper archive second. For each
 * archive, the JSON text is parsed, its three arrays are walked, and every element is upserted
 * through the matching DAO, stamped with TagType.Theme or TagType.Wallpaper. Errors are caught and
 * swallowed. The caller receives only a short summary string built from the array sizes of each
 * archive that was fully processed.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields; both functions receive the context and database as parameters, so nothing is
 * carried over between calls.
 */
object Helper {
    /**
     * Reads a JSON file packed inside a ZIP archive from the assets, on the IO dispatcher.
     *
     * @param context Application context to access assets.
     * @param zipFileName Name of the ZIP file in the assets folder.
     * @param targetJsonFileName Name of the JSON file inside the ZIP.
     * @return The JSON content as a String, or an empty string if not found.
     */
    internal suspend fun readJsonFromZipAsset(
        context: Context,
        zipFileName: String,
        targetJsonFileName: String
    ): String = withContext(
        Dispatchers.IO,
        HelperReadJsonFromZipAssetClosure(context, zipFileName, targetJsonFileName)
    )

    // === DB Init ===

    suspend fun initMasterInDB(
        context: Context,
        db: DyThemesDatabase
    ): String {
        // These entry and archive names must match the asset bundle exactly, since
        // readJsonFromZipAsset reports a miss only as an empty string.
        val jsonFileName = "themes.json"  // Name of the file inside ZIP
        val zipFileName = "themes.zip"

        // Accumulates the summary returned to the caller; it stays empty for an archive whose
        // parsing throws before its summary line is appended.
        var logs = ""
        val jsonString = readJsonFromZipAsset(context, zipFileName, jsonFileName)
        // An empty result is the only not-found signal, so an empty entry inside a present archive
        // is treated the same as a missing archive.
        if (jsonString.isNotEmpty()) {
            try {
                val masterJson = JSONObject(jsonString)
                // optJSONArray yields null when the key is absent or not an array; the empty
                // fallback makes the length checks below skip that section.
                val tags = masterJson.optJSONArray("tags") ?: JSONArray()
                val categories = masterJson.optJSONArray("categories") ?: JSONArray()
                val colors = masterJson.optJSONArray("colors") ?: JSONArray()
                // Theme and wallpaper rows share the same tables and DAOs, and this type value is
                // what keeps the two sets apart.
                val tagType = TagType.Theme

                // Categories
                if(categories.length() > 0) {
                    val dao = db.dyCategoriesDao()
                    for (i in 0 until categories.length()) {
                        // If an element is not a JSON object, this is null and the next member
                        // call throws. The outer catch then abandons the rest of this archive, but
                        // upserts already made are not rolled back here.
                        val itemObject = categories.optJSONObject(i)
                        // optInt returns 0 when "id" is missing or not numeric, so such entries
                        // all carry remoteId 0.
                        val _id = itemObject.optInt("id")
                        val name = itemObject.optString("name")
                        val timestamp = itemObject.toTime()
                        val createdMs = itemObject.toCreatedTime()
                        val imagePath = itemObject.optString("imagePath")
                        val status = itemObject.optBoolean("status", true)
                        // A missing status counts as active. For example,
                        // {"status":false,"count":12} stores -1, while {"count":12} stores 12, and
                        // an active entry with no count stores 0.
                        val count = if (status) itemObject.optInt("count") else -1
                        dao.upsert(DyCategoryEntity(type = tagType, remoteId = _id, name = name, count = count, updatedAt = timestamp, createdAt = createdMs, imagePath = imagePath))
                    }
                }

                // Tags
                if(tags.length() > 0) {
                    val dao = db.dyTagsDao()
                    for (i in 0 until tags.length()) {
                        val itemObject = tags.optJSONObject(i)
                        val _id = itemObject.optInt("id")
                        val name = itemObject.optString("name")
                        val timestamp = itemObject.toTime()
                        val createdMs = itemObject.toCreatedTime()
                        val status = itemObject.optBoolean("status", true)
                        val count = if (status) itemObject.optInt("count") else -1
                        dao.upsert(DyTagsEntity(type = tagType, remoteId = _id, name = name, count = count, updatedAt = timestamp, createdAt = createdMs))
                    }
                }

                // Colors
                if(colors.length() > 0) {
                    val dao = db.dyColorsDao()
                    for (i in 0 until colors.length()) {
                        val itemObject = colors.optJSONObject(i)
                        val _id = itemObject.optInt("id")
                        val name = itemObject.optString("name")
                        val timestamp = itemObject.toTime()
                        val createdMs = itemObject.toCreatedTime()
                        val hexCode = itemObject.optString("hexCode")
                        val status = itemObject.optBoolean("status", true)
                        val count = if (status) itemObject.optInt("count") else -1
                        dao.upsert(DyColorsEntity(type = tagType, remoteId = _id, name = name, count = count, updatedAt = timestamp, createdAt = createdMs, hexCode = hexCode))
                    }
                }
                // This inner try keeps a failure while building the summary from reaching the
                // outer catch, which would otherwise discard the theme summary.
                try {
                    Log.d(
                        "initMaster: THEME",
                        "Tag:${tags.length()}: categories:${categories.length()} colors:${colors.length()}"
                    )
                    // For 3 tags, 5 categories and 2 colors this appends "T  T:3: C:5 C:2", with
                    // the order being tags, categories, colors.
                    logs += "T  T:${tags.length()}: C:${categories.length()} C:${colors.length()}"
                }catch (ex:Exception){
                    ex.printStackTrace()
                }
            } catch (e: Exception) {
                // A parse or DAO failure lands here, leaves logs without the theme summary, and
                // execution still goes on to the wallpaper archive.
                e.printStackTrace()
            }
        } else {
            // Unlike the wallpaper branch, this does not return, so a missing theme archive still
            // lets wallpapers be seeded.
            Log.d("initMaster: THEME", "Tag:File Not Found")
        }

        val jsonFileName1 = "wallpapers.json" // Name of the file inside ZIP
        val zipFileName1 = "wallpapers.zip"
        val jsonString1 = readJsonFromZipAsset(context, zipFileName1, jsonFileName1)
        // When the wallpaper archive is missing, the caller gets only the theme summary, or an
        // empty string if that summary was not written either.
        if (jsonString1.isEmpty()) {
            Log.d("initMaster: THEME", "Tag:File Not Found")
            return logs
        }

        try {
            val masterJson = JSONObject(jsonString1)
            val tags = masterJson.optJSONArray("tags") ?: JSONArray()
            val categories = masterJson.optJSONArray("categories") ?: JSONArray()
            val colors = masterJson.optJSONArray("colors") ?: JSONArray()
            // This is the same parsing as the theme block above, but every row is written as
            // TagType.Wallpaper.
            val tagType = TagType.Wallpaper

            // Categories
            if(categories.length() > 0) {
                val dao = db.dyCategoriesDao()
                for (i in 0 until categories.length()) {
                    val itemObject = categories.optJSONObject(i)
                    val _id = itemObject.optInt("id")
                    val name = itemObject.optString("name")
                    val timestamp = itemObject.toTime()
                    val createdMs = itemObject.toCreatedTime()
                    val imagePath = itemObject.optString("imagePath")
                    val status = itemObject.optBoolean("status", true)
                    // Inactive wallpaper categories are stored with count -1, following the same
                    // rule as the theme entries.
                    val count = if (status) itemObject.optInt("count") else -1
                    dao.upsert(DyCategoryEntity(type = tagType, remoteId = _id, name = name, count = count, updatedAt = timestamp, createdAt = createdMs, imagePath = imagePath))
                }
            }

            // Tags
            if(tags.length() > 0) {
                val dao = db.dyTagsDao()
                for (i in 0 until tags.length()) {
                    val itemObject = tags.optJSONObject(i)
                    val _id = itemObject.optInt("id")
                    val name = itemObject.optString("name")
                    val timestamp = itemObject.toTime()
                    val createdMs = itemObject.toCreatedTime()
                    val status = itemObject.optBoolean("status", true)
                    val count = if (status) itemObject.optInt("count") else -1
                    dao.upsert(DyTagsEntity(type = tagType, remoteId = _id, name = name, count = count, updatedAt = timestamp, createdAt = createdMs))
                }
            }

            // Colors
            if(colors.length() > 0) {
                val dao = db.dyColorsDao()
                for (i in 0 until colors.length()) {
                    val itemObject = colors.optJSONObject(i)
                    val _id = itemObject.optInt("id")
                    val name = itemObject.optString("name")
                    val timestamp = itemObject.toTime()
                    val createdMs = itemObject.toCreatedTime()
                    val hexCode = itemObject.optString("hexCode")
                    val status = itemObject.optBoolean("status", true)
                    val count = if (status) itemObject.optInt("count") else -1
                    dao.upsert(DyColorsEntity(type = tagType, remoteId = _id, name = name, count = count, updatedAt = timestamp, createdAt = createdMs, hexCode = hexCode))
                }
            }
            try {
                Log.d(
                    "initMaster: Wallpaper",
                    "Tag:${tags.length()}: categories:${categories.length()} colors:${colors.length()}"
                )
                // No separator is inserted, so both summaries run together, for example "T  T:3:
                // C:5 C:2W  T:1: C:4 C:0".
                logs += "W  T:${tags.length()}: C:${categories.length()} C:${colors.length()}"
            }catch (e:Exception){}

        } catch (e: Exception) {
            // Failures here are ignored; the logs gathered so far are returned
        }

        // The result is empty when neither archive reached its summary step.
        return logs
    }

}

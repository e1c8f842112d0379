/*
 * Parses one trending entry from a JSON object into a record with an id, tag type, score,
 * thumbnail path and colors. Three mutable slots hold a related theme, wallpaper or color entities
 * that are attached after parsing.
 */
package com.welrovan.smart.android.dytheme.model

import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.utils.toIntList

import org.json.JSONException
import org.json.JSONObject

data class TrendingItem(
    val id: Int,
    val itemType: TagType,
    val name: String,
    val score: Int,
    val thumb: String,
    val colors: List<Int>
) {
    /**
     * fromJSON never sets these, and because they sit outside the constructor, equals, hashCode
     * and copy ignore them.
     */
    var theme: DyThemeEntity? = null
    var wallpaper: DyWallpaperEntity? = null
    var colorsList: List<DyColorsEntity> = emptyList()

    companion object {
        // The keys id, name, trendingScore and thumbnailPath are required, so a missing or
        // mistyped value throws JSONException.
        @Throws(JSONException::class)
        fun fromJSON(json: JSONObject, type: TagType): TrendingItem {
            val id = json.getInt("id")
            val name = json.getString("name")
            val score = json.getInt("trendingScore")
            val thumb = json.getString("thumbnailPath")
            // optJSONArray returns null when the key is absent or is not an array, and in that
            // case colors falls back to an empty list.
            val jsonArray = json.optJSONArray("colors")
            val colors = jsonArray?.toIntList() ?: emptyList()
            return TrendingItem(id, type, name, score, thumb, colors)
        }
    }
}

package com.welrovan.smart.android.news.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores string lists (the tags of an article) as JSON text.
 */
class Converters {

    @TypeConverter
    fun restoreList(listOfString: String?): List<String> =
        Gson().fromJson(listOfString ?: "[]", object : TypeToken<List<String>>() {}.type)

    @TypeConverter
    fun saveList(listOfString: List<String>): String = Gson().toJson(listOfString)
}

/*
 * Converts Room column values to and from stored strings: enum columns are stored by constant
 * name, and list columns are stored as JSON arrays through Gson.
 */
package com.welrovan.smart.android.dytheme.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DyConverters {

    @TypeConverter
    fun toName(value: String) = enumValueOf<TagType>(value)

    @TypeConverter
    fun fromName(value: TagType) = value.name

    @TypeConverter
    fun toThemeType(value: String) = enumValueOf<ThemeType>(value)

    @TypeConverter
    fun fromThemeType(value: ThemeType) = value.name

    @TypeConverter
    fun restoreList(listOfString: String?): List<String> =
        Gson().fromJson(
            listOfString,
            object : TypeToken<List<String>>() {}.type
        )

    @TypeConverter
    fun saveList(listOfString: List<String>): String =
        Gson().toJson(listOfString)

    @TypeConverter
    fun restoreIntList(listOfString: String?): List<Int> =
        Gson().fromJson(
            listOfString,
            object : TypeToken<List<Int>>() {}.type
        )

    @TypeConverter
    fun saveIntList(listOfString: List<Int>): String =
        Gson().toJson(listOfString)
}

/*
 * Builds a map from category name to package names out of a zipped JSON asset. getAllApps gets the
 * text from getJSON. getJSON opens the asset, getFileFromZip moves the stream to the first entry,
 * and readFromFile reads that entry and closes the stream. Failures leave an empty or partial map
 * instead of throwing.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject

object AppCategories {

    // Fetch assets package json source
    private fun getJSON(context: Context): String {
        var json: String
        try {
            val `is`: InputStream = context.getAssets().open("new_apps.zip")
            val zipFileInputStream = getFileFromZip(`is`)
            json = readFromFile(zipFileInputStream)
        } catch (e: IOException) {
            e.printStackTrace()
            // An IOException falls back to an empty object, which gives an empty map.
            json = "{}"
        }
        return json
    }
    @Throws(IOException::class)
    private fun getFileFromZip(zipFileStream: InputStream?): ZipInputStream? {
        var zipInputStream: ZipInputStream? = null
        zipInputStream = ZipInputStream(zipFileStream)
        var zentry: ZipEntry?
        zentry = zipInputStream.getNextEntry()
        // An archive with no entries yields null, so the text is empty, JSONObject rejects it, and
        // getAllApps returns an empty map.
        return if (zentry != null) zipInputStream else null
    }

    /**
     * Returns a map with category name as key and list of packages as the value
     */
    fun getAllApps(context: Context): MutableMap<String, List<String>> {
        val appCategoryMap: MutableMap<String, List<String>> = LinkedHashMap()
        try {
            val jObject = JSONObject(getJSON(context))
            for (categoryKey in jObject.keys()) {
                val array = jObject.getJSONArray(categoryKey)
                val apps: MutableList<String> = ArrayList(array.length())
                for (i in 0 until array.length()) {
                    apps.add(array.getString(i))
                }
                // A value that isn't an array throws, keeping only the categories added before it.
                appCategoryMap[categoryKey] = apps
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return appCategoryMap
    }

    // Read json string file
    @Throws(IOException::class)
    private fun readFromFile(zipInputStream: ZipInputStream?): String {

        val ret = StringBuilder()
        if ( zipInputStream != null) {
            try {
                // Reading stops at the end of the current entry, so only the first entry's text is
                // returned.
                zipInputStream.bufferedReader().forEachLine { ret.append("$it\n")}

            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                zipInputStream.close()
            }
        }

        return ret.toString()
    }

}

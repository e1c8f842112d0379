/*
 * Builds a new theme folder on disk from an existing theme's folder plus the caller's name, cover,
 * wallpaper and color and bool overrides. create runs everything on the IO dispatcher: it makes a
 * timestamped "_custom" directory under the app's theme directory, copies fixed files and the
 * preview and images folders from the source theme, then writes a rewritten config.xml and a
 * theme.json built from app assets. updateXmlContent streams the XML through a pull parser into a
 * serializer, swapping in override values. The images copy must run before the cover and wallpaper
 * are written, because copyDirectory is what creates that folder.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.Xml
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.io.StringWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object ThemeCreator {
    private const val TAG = "ThemeCreator"

    suspend fun create(
        context: Context,
        theme: DyThemeEntity,
        name: String,
        cover: Bitmap,
        wallpaper: DyWallpaper?,
        colorMap: Map<String, Int>,
        boolMap: Map<String, Boolean>,
    ) {
        withContext(Dispatchers.IO) {
            try {
                log("Getting app directory for theme...")
                val baseDir = ThemeUtils.getAppDir(context, "theme")
                val baseDirExist = baseDir.exists()
                log("Base directory: $baseDir  exist=> $baseDirExist")

                // The millisecond timestamp gives each call its own folder; two calls in the same
                // millisecond would collide, and mkdirs then returns false.
                val newDir = File(baseDir, "_custom" + System.currentTimeMillis())
                log("Creating new directory: $newDir")
                // When mkdirs fails nothing is written and the method still returns normally, so
                // only the log shows the failure.
                if (newDir.mkdirs()) {

                    // The source folder is the existing theme's folder, named by the entity's
                    // packageName under the same base directory.
                    val baseSourceDir = File(baseDir, theme.packageName)
                    val baseSourceDirExist = baseSourceDir.exists()
                    log("Base source directory: $baseSourceDir  exist=> $baseSourceDirExist")


                    log("Copying files from source directory to base directory...")

                    // Opening a missing source file throws FileNotFoundException, which reaches
                    // the catch below and is rethrown; files already copied stay in newDir.
                    copyFile(File(baseSourceDir, "user_folder_bg.xml"), File(newDir, "user_folder_bg.xml"))
                    log("Copied user_folder_bg.xml")

                    copyFile(File(baseSourceDir, "lockscreen.xml"), File(newDir, "lockscreen.xml"))
                    log("Copied lockscreen.xml")

                    copyFile(File(baseSourceDir, "appfilter.xml"), File(newDir, "appfilter.xml"))
                    log("Copied appfilter.xml")

                    // copyDirectory creates the target even when the source folder is missing, so
                    // newDir/images exists for the cover and wallpaper written later.
                    copyDirectory(File(baseSourceDir, "preview"), File(newDir, "preview"))
                    log("Copied preview directory")

                    copyDirectory(File(baseSourceDir, "images"), File(newDir, "images"))
                    log("Copied images directory")

                    log("Reading config.xml from assets...")
                    // config.xml comes from the app's assets, not from the source theme, so the
                    // overrides are applied to that asset template.
                    val xmlContent = readAssetFile(context, "config.xml")
                    log("Original config.xml content: $xmlContent")

                    log("Updating config.xml with new content...")
                    val updatedXmlContent = updateXmlContent(xmlContent, colorMap, boolMap)
                    log("Updated config.xml content: $updatedXmlContent")

                    log("Saving updated config.xml to base directory...")
                    saveToFile(newDir, "config.xml", updatedXmlContent)
                    log("Saved updated config.xml")

                    log("Reading theme.json from assets...")
                    val jsonContent = JSONObject(readAssetFile(context, "theme.json"))
                        .put("name", name)
                    // The cover is written to images/default_cover.png; "thumb" is set only when
                    // that write did not fail with an IOException.
                    val cover1 = captureViewScreenshot(File(newDir, "images"), cover)
                    if (cover1 != null) {
                        jsonContent.put("thumb", "default_cover.png")
                    }
                    log("Parsed theme.json: $jsonContent")

                    log("Saving theme.json to base directory...")
                    // toString(1) pretty-prints the JSON with a one-space indent.
                    saveToFile(newDir, "theme.json", jsonContent.toString(1))
                    log("Saved theme.json")

                    if (wallpaper != null) {
                        log("Copying wallpaper to images directory...")
                        val assetsDir = File(newDir, "images")
                        copyFile(wallpaper.file, File(assetsDir, "single_wallpaper.jpg"))
                        wallpaper.thumb?.let {
                            // thumb is a path string, so it is wrapped in a File before copying.
                            copyFile(File(it), File(assetsDir, "single_wallpaper_thumb.jpg"))
                        }
                        log("Copied wallpaper to images directory")
                    }

                    // delay suspends the coroutine for one second without blocking the IO thread.
                    delay(1000)
                    log("Theme creation process complete.")
                } else {
                    log("Failed to create directory: $newDir")
                }
            } catch (e: Exception) {
                // Printing and then rethrowing keeps the failure visible to the caller; a
                // coroutine CancellationException also passes through here and is rethrown.
                e.printStackTrace()
                throw e
            }
        }
    }


    private fun log(message: String) {
        // The tag is written out literally and matches TAG.
        Log.d("ThemeCreator", message)
    }


    // Saves the given bitmap as a PNG cover image in the specified directory
    fun captureViewScreenshot(imagesDir: File, bitmap: Bitmap): File? {

        // Replace any existing cover file
        val outputFile = File(imagesDir, "default_cover.png")
        // Any earlier cover is deleted first so the PNG is written to a fresh file.
        outputFile.takeIf { it.exists() }?.delete()

        // The output stream is closed in the finally block
        var fos: FileOutputStream? = null
        // Only an IOException gives null; other exceptions from compress propagate after the
        // stream is closed.
        return try {
            // Create a FileOutputStream to write the bitmap to the file
            fos = FileOutputStream(outputFile)

            // Compress the bitmap and write it to the file output stream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)

            // Return the output file
            outputFile
        } catch (e: IOException) {
            // Print the stack trace if an exception occurs and return null
            e.printStackTrace()
            null
        } finally {
            fos?.close()
        }
    }

    /**
     * The asset is read whole into a String with the platform's default charset, and use closes
     * the reader and its stream.
     */
    private fun readAssetFile(context: Context, fileName: String): String {
        val inputStream = context.assets.open(fileName)
        return BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
    }

    /**
     * Copies the XML event by event into a serializer. A color or bool element whose name
     * attribute is a key in the matching map is re-emitted with only name and value attributes,
     * and its other attributes are dropped. Its text and end tag still pass through the normal
     * branches.
     */
    private fun updateXmlContent(xmlContent: String, colorMaps: Map<String, Int>, boolMaps: Map<String, Boolean>): String {
        val parser = XmlPullParserFactory.newInstance().run {
            isNamespaceAware = true
            newPullParser().apply { setInput(StringReader(xmlContent)) }
        }

        val writer = StringWriter()
        val serializer = Xml.newSerializer().apply { setOutput(writer) }

        var eventType = parser.eventType
        var black = false
        var white = false

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // With namespace awareness on, parser.name is the local name, so a prefixed
                    // color element also matches.
                    if (parser.name == "color") {
                        val colorName = parser.getAttributeValue(null, "name")
                        black = true

                        if (colorMaps.containsKey(colorName)) {
                            serializer.startTag(null, "color")
                            serializer.attribute(null, "name", colorName)
                            val color: Int = colorMaps[colorName]!!
                            // %08X prints the int as eight unsigned hex digits: 0xFF2196F3 becomes
                            // "#FF2196F3", and -1 becomes "#FFFFFFFF".
                            val colorValue = String.format("#%08X", color)
                            serializer.attribute(null, "value", colorValue)
                            // Advancing here and continuing skips the generic tag and attribute
                            // copy below, which would otherwise write a second start tag.
                            eventType = parser.next()
                            continue
                        }
                    } else if (parser.name == "bool") {
                        val colorName = parser.getAttributeValue(null, "name")
                        white = true

                        if (boolMaps.containsKey(colorName)) {
                            val color: Boolean = boolMaps.get(colorName) == true

                            serializer.startTag(null, "bool")
                            serializer.attribute(null, "name", colorName)
                            serializer.attribute(null, "value", if (color) "true" else "false")
                            eventType = parser.next()
                            continue
                        }
                    }
                    serializer.startTag(null, parser.name)
                    for (i in 0 until parser.attributeCount) {
                        // A null attribute namespace is passed as "", which the serializer treats
                        // as no namespace.
                        val namespace = parser.getAttributeNamespace(i) ?: ""
                        val name = parser.getAttributeName(i)
                        val value = parser.getAttributeValue(i)
                        serializer.attribute(namespace, name, value)
                    }
                }
                // next() does not report comments or processing instructions, so they are absent
                // from the output.
                XmlPullParser.TEXT -> {
                    serializer.text(parser.text)
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "color" && black) {
                        black = false
                    } else if (parser.name == "bool" && white) {
                        white = false
                    }

                    serializer.endTag(null, parser.name)
                }
            }
            eventType = parser.next()
        }

        // No startDocument call is made, so the output has no XML declaration; endDocument closes
        // any open tags and flushes to the writer.
        serializer.endDocument()
        return writer.toString()
    }

    /**
     * Creates missing parent folders, removes an existing file, then writes the content as UTF-8
     * bytes.
     */
    fun saveToFile(directory: File, fileName: String, content: String) {
        if (!directory.exists()) {
            directory.mkdirs()
        }

        File(directory, fileName).apply {
            if (exists()) {
                delete()
            }
        }.let {
            it.outputStream().use { outputStream ->
                outputStream.write(content.toByteArray(Charsets.UTF_8))
            }
        }
    }

    /**
     * Overwrites targetFile; its parent folder must already exist. Bytes move in 2048-byte chunks
     * until read returns -1 at end of stream.
     */
    fun copyFile(sourceFile: File, targetFile: File) {
        sourceFile.inputStream().use { input ->
            targetFile.outputStream().use { output ->
                val buffer = ByteArray(2048)
                var length: Int
                while (input.read(buffer).also { length = it } > 0) {
                    output.write(buffer, 0, length)
                }
            }
        }
    }

    /**
     * Recursive: preview/a/b.png becomes target/preview/a/b.png. listFiles returns null for a
     * missing or non-directory source, which leaves only an empty target folder.
     */
    fun copyDirectory(sourceDir: File, targetDir: File) {
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        sourceDir.listFiles()?.forEach { file ->
            val targetFile = File(targetDir, file.name)
            if (file.isDirectory) {
                copyDirectory(file, targetFile)
            } else {
                copyFile(file, targetFile)
            }
        }
    }

}

/*
 * Reads color and flag settings out of another installed app's package, and closes streams without
 * failing. parseAppConfig prefers the package's compiled res/xml/config, falls back to
 * assets/config.xml, and walks the XML once, keeping only color and bool elements that carry both
 * a name and a value attribute.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.graphics.Color
import android.util.Xml
import java.io.Closeable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object Utils {

    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Reads the colors and flags of a theme package's config (res/xml/config, else
     * assets/config.xml). Colors must be #RRGGBB or #AARRGGBB and flags "true" or "false";
     * other entries are skipped, and a missing package or config gives empty maps.
     */
    @JvmStatic
    fun parseAppConfig(context: Context, pkg: String): Pair<Map<String, Int>, Map<String, Boolean>> {
        // Entries keep document order; a repeated name keeps its first position but takes the
        // later value.
        val colors = LinkedHashMap<String, Int>()
        val flags = LinkedHashMap<String, Boolean>()
        try {
            val pm = context.packageManager
            val res = pm.getResourcesForApplication(pkg)
            val id = res.getIdentifier("config", "xml", pkg)
            val parser: XmlPullParser = if (id != 0) pm.getXml(pkg, id, null) else
                XmlPullParserFactory.newInstance().newPullParser().apply {
                    setInput(res.assets.open("config.xml"), Xml.Encoding.UTF_8.toString())
                }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                val value = parser.getAttributeValue(null, "value")?.trim() ?: continue
                when (parser.name) {
                    "color" -> if (value.startsWith("#") && (value.length == 7 || value.length == 9))
                        colors[name] = Color.parseColor(value)
                    "bool" -> if (value.equals("true", true) || value.equals("false", true))
                        flags[name] = value.toBoolean()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Pair(colors, flags)
    }
}

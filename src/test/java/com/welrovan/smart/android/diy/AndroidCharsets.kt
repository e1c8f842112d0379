package com.welrovan.smart.android.diy

import java.nio.charset.Charset
import java.nio.charset.spi.CharsetProvider

/**
 * Android looks charsets up through ICU, which ignores '_' and '-', so "UTF_8" (what
 * Xml.Encoding.UTF_8.toString() gives the theme parsers) names UTF-8 on a device; the JVM under
 * Robolectric learns the same name here (META-INF/services).
 */
class AndroidCharsets : CharsetProvider() {
    /**
     * No charsets are listed; the provider only answers lookups by name.
     */
    override fun charsets(): Iterator<Charset> = emptyList<Charset>().iterator()

    /**
     * Only the underscore spelling is added; every other name is left to the JVM's own charsets.
     */
    override fun charsetForName(charsetName: String): Charset? =
        if (charsetName.equals("UTF_8", ignoreCase = true)) Charsets.UTF_8 else null
}

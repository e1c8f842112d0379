package com.welrovan.smart.android.core.utils

import java.text.Normalizer

/**
 * Turns text into code points fit for matching: accents and other combining marks are dropped
 * ("Café" gives "Cafe"), optionally lower-cased, and each code point keeps the position in the
 * original text that it came from.
 */
object StringNormalizer {

    class Result(
        val codePoints: IntArray,
        /** For each normalized code point, the char index in the original text. */
        private val positions: IntArray,
        private val originalLength: Int
    ) {
        /** Char index in the original text of a normalized position; the end maps to its length. */
        fun mapPosition(normalizedPosition: Int): Int =
            if (normalizedPosition < positions.size) positions[normalizedPosition] else originalLength
    }

    @JvmStatic
    fun normalizeWithResult(input: String, makeLowercase: Boolean): Result {
        val codePoints = ArrayList<Int>(input.length)
        val positions = ArrayList<Int>(input.length)
        var i = 0
        while (i < input.length) {
            // The input is walked by code point, so a surrogate pair decomposes as one character
            // and both of its outputs map to the same index.
            val cp = input.codePointAt(i)
            val chars = String(Character.toChars(cp))
            // NFKD splits "é" into "e" plus a combining accent, which isMark then drops. One input
            // code point may give several outputs, and all of them share position i.
            val decomposed = Normalizer.normalize(chars, Normalizer.Form.NFKD)
            var j = 0
            while (j < decomposed.length) {
                var c = decomposed.codePointAt(j)
                j += Character.charCount(c)
                if (isMark(c)) continue
                if (makeLowercase) c = Character.toLowerCase(c)
                codePoints.add(c)
                positions.add(i)
            }
            i += Character.charCount(cp)
        }
        return Result(codePoints.toIntArray(), positions.toIntArray(), input.length)
    }

    private fun isMark(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt() -> true
        else -> false
    }
}

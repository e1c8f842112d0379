package com.welrovan.smart.android.core.utils

/**
 * Scores how well a typed pattern matches a text, both as code points. The pattern matches when
 * its characters appear in the text in order, case aside. The best placement of those characters
 * is chosen: each matched character counts, more so at the start of the text, at the start of a
 * word and right after the previous match; skipped characters cost a little. A match always
 * scores above zero.
 */
class FuzzyScore @JvmOverloads constructor(
    pattern: IntArray,
    /** Whether match() also reports the matched ranges, for highlighting. */
    private val detailedMatchIndices: Boolean = false
) {
    /**
     * The pattern is lower-cased once here and the text on each call, so case never affects a
     * match.
     */
    private val pattern = IntArray(pattern.size) { Character.toLowerCase(pattern[it]) }

    class MatchInfo(
        @JvmField val match: Boolean,
        @JvmField val score: Int,
        /** Runs of matched text positions as (start, end exclusive); empty unless detailed. */
        @JvmField val matchedSequences: List<Pair<Int?, Int?>>
    )

    fun match(text: IntArray): MatchInfo {
        val n = pattern.size
        val m = text.size
        /**
         * An empty pattern, or one longer than the text, can never match.
         */
        if (n == 0 || n > m) return NO_MATCH
        val lower = IntArray(m) { Character.toLowerCase(text[it]) }
        // best[i][j]: best score with pattern[0..i] placed and pattern[i] at text position j.
        val best = Array(n) { IntArray(m) { NONE } }
        /**
         * from[i][j] is the text position of pattern[i - 1] in that best placement; the matched
         * ranges are walked back through it.
         */
        val from = Array(n) { IntArray(m) { -1 } }
        for (j in 0 until m) {
            if (lower[j] == pattern[0]) {
                // The leading penalty is capped at 5. For example, a first character at position 0
                // scores 10 + 15 = 25, and one at position 2 that starts a word scores 10 + 10 - 2
                // = 18.
                best[0][j] = charScore(text, j) - minOf(j, MAX_LEADING_PENALTY)
            }
        }
        for (i in 1 until n) {
            // j starts at i because the i earlier pattern characters need i earlier text
            // positions.
            for (j in i until m) {
                if (lower[j] != pattern[i]) continue
                var top = NONE
                var topK = -1
                for (k in i - 1 until j) {
                    val prev = best[i - 1][k]
                    if (prev == NONE) continue
                    // An adjacent match earns 8; a gap costs 1 per skipped character, capped at 3.
                    // For example, k = 2 and j = 7 skip four characters but cost only 3.
                    val s = prev + if (k == j - 1) ADJACENT_BONUS else -minOf(j - k - 1, MAX_GAP_PENALTY)
                    // The strict comparison keeps the earliest k among equal scores.
                    if (s > top) {
                        top = s
                        topK = k
                    }
                }
                if (topK >= 0) {
                    best[i][j] = top + charScore(text, j)
                    from[i][j] = topK
                }
            }
        }
        var end = -1
        for (j in 0 until m) {
            // The strict comparison keeps the earliest end among equal scores.
            if (best[n - 1][j] != NONE && (end < 0 || best[n - 1][j] > best[n - 1][end])) end = j
        }
        if (end < 0) return NO_MATCH
        val score = best[n - 1][end]
        if (!detailedMatchIndices) return MatchInfo(true, score, emptyList())
        val indices = IntArray(n)
        var j = end
        for (i in n - 1 downTo 0) {
            indices[i] = j
            // from[0] is never read, because the loop stops once pattern[0] is placed.
            j = from[i][j]
        }
        val sequences = ArrayList<Pair<Int?, Int?>>()
        var start = indices[0]
        for (i in 1..n) {
            // A run closes at the end or where positions stop being consecutive. For example,
            // indices 0, 1, 4 give (0, 2) and (4, 5).
            if (i == n || indices[i] != indices[i - 1] + 1) {
                sequences.add(Pair(start, indices[i - 1] + 1))
                if (i < n) start = indices[i]
            }
        }
        return MatchInfo(true, score, sequences)
    }

    private fun charScore(text: IntArray, j: Int): Int = MATCH_SCORE + when {
        j == 0 -> FIRST_CHAR_BONUS
        isWordStart(text, j) -> WORD_START_BONUS
        else -> 0
    }

    private fun isWordStart(text: IntArray, j: Int): Boolean {
        // j is at least 1 here because charScore handles position 0 first.
        val prev = text[j - 1]
        val cur = text[j]
        return !Character.isLetterOrDigit(prev) ||
                (Character.isUpperCase(cur) && Character.isLowerCase(prev))
    }

    companion object {
        /**
         * NONE marks a cell no placement reaches; it is skipped before any addition, so it is
         * never added to.
         */
        private const val NONE = Int.MIN_VALUE
        private const val MATCH_SCORE = 10
        private const val FIRST_CHAR_BONUS = 15
        private const val WORD_START_BONUS = 10
        private const val ADJACENT_BONUS = 8
        private const val MAX_GAP_PENALTY = 3
        private const val MAX_LEADING_PENALTY = 5
        private val NO_MATCH = MatchInfo(false, 0, emptyList())
    }
}

/*
 * Gives JSONObject helpers for arrays, strings and nullable fields, and a normalizeText that trims
 * whitespace and NEL from both ends, then strips invisible code points from the start.
 */
package fr.dorberia.android.core

import org.json.JSONObject

fun JSONObject.array(key: String): List<JSONObject> = getJSONArray(key).let { items -> (0 until items.length()).map(items::getJSONObject) }
fun JSONObject.strings(key: String): List<String> = getJSONArray(key).let { items -> (0 until items.length()).map(items::getString) }
/**
 * isNull is true for a missing key and for JSON null, so both return null.
 */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

private const val NEXT_LINE = '\u0085'

private fun isTrimmable(char: Char): Boolean = char.isWhitespace() || char == NEXT_LINE

fun normalizeText(text: String): String {
    var start = 0
    var end = text.length - 1
    var trimming = true
    while (start <= end) {
        val char = text[if (trimming) start else end]
        val trimmed = isTrimmable(char)
        if (trimming) {
            if (trimmed) start += 1 else trimming = false
        } else {
            if (trimmed) end -= 1 else break
        }
    }
    // Only the start is stripped here. Invisible code points at the end stay after the trim.
    var normalized = text.substring(start, end + 1)
    // Drop leading invisible code points: spaces, format and control characters, variation selectors
    // and the combining grapheme joiner.
    while (normalized.isNotEmpty()) {
        val codePoint = normalized.codePointAt(0)
        val type = Character.getType(codePoint)
        if (!Character.isWhitespace(codePoint)
            && !Character.isSpaceChar(codePoint)
            && codePoint != NEXT_LINE.code
            && type != Character.FORMAT.toInt()
            && type != Character.CONTROL.toInt()
            && codePoint !in 65024 until 65040
            && codePoint !in 917760 until 918000
            && codePoint != 847
        ) {
            break
        }
        // charCount removes a surrogate pair as a whole.
        normalized = normalized.substring(Character.charCount(codePoint))
    }
    return normalized
}

/*
 * Provides shared helpers for packets: random bytes, timestamps, IDs, Base64, SHA-256, and JSON
 * building and parsing. Checks report failure through checkPacket, which throws RejectedPacket.
 * Incoming bytes go through fromJson, which decodes strict UTF-8 and pre-scans the structure
 * before JSONObject parses it. Then getData and optData decode Base64 fields, with an optional
 * length check.
 */
package fr.dorberia.android.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

val wireRandom = SecureRandom()

internal fun checkPacket(condition: Boolean) {
    if (!condition) throw RejectedPacket()
}

internal fun randomBytes(size: Int): ByteArray = ByteArray(size).also(wireRandom::nextBytes)

fun now(): Long = System.currentTimeMillis() / 1000L

fun uid(): String = UUID.randomUUID().toString().uppercase()

/**
 * Rejects any spelling that does not round-trip through UUID.fromString ignoring case, such as
 * groups without leading zeros.
 */
internal fun uuid(value: String): String =
    UUID.fromString(value).toString().uppercase().also { checkPacket(it.equals(value, ignoreCase = true)) }

internal fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)

internal fun ByteArray.hash(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/**
 * A 44-character Base64 string decodes to 32 bytes, so it passes only when expected is 32 or null.
 */
internal fun String.unb64(expected: Int? = null): ByteArray =
    Base64.getDecoder().decode(this).also { checkPacket(expected == null || it.size == expected) }

// Null values are left out of the object.
internal fun json(vararg fields: Pair<String, Any?>) = JSONObject().apply {
    fields.forEach { (key, value) -> if (value != null) put(key, value) }
}

internal fun JSONObject.toBytes(): ByteArray = toString().toByteArray(Charsets.UTF_8)

val onionAddress = Regex("[a-z2-7]{56}\\.onion")

/**
 * REPORT makes invalid byte sequences throw instead of turning into replacement characters.
 */
fun ByteArray.utf8Strict(): String = Charsets.UTF_8.newDecoder()
    .onMalformedInput(CodingErrorAction.REPORT)
    .onUnmappableCharacter(CodingErrorAction.REPORT)
    .decode(ByteBuffer.wrap(this))
    .toString()

// Rejects single quotes, unbalanced brackets and nesting deeper than 24 before parsing.
internal fun ByteArray.fromJson(): JSONObject {
    val text = utf8Strict()
    var depth = 0
    var inString = false
    var escaped = false
    // Brackets and quotes inside string literals are not counted, and a backslash escapes the next
    // character.
    for (ch in text) {
        if (inString) {
            if (escaped) escaped = false
            else if (ch == '\\') escaped = true
            else if (ch == '"') inString = false
            continue
        }
        when (ch) {
            '"' -> inString = true
            '\'' -> throw RejectedPacket()
            '[', '{' -> checkPacket(++depth <= 24)
            ']', '}' -> checkPacket(--depth >= 0)
        }
    }
    checkPacket(!inString && depth == 0)
    return JSONObject(text)
}

internal fun JSONObject.getData(key: String, expected: Int? = null): ByteArray =
    getString(key).unb64(expected)

internal fun JSONObject.optData(key: String, expected: Int? = null): ByteArray? =
    if (isNull(key)) null else getData(key, expected)

internal fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else getInt(key)

internal fun validateProfile(name: String, avatar: Int?) {
    // Kotlin's toByteArray counts UTF-8 bytes, so a 60-letter name of two-byte letters is 120
    // bytes and is refused.
    checkPacket(1 <= name.toByteArray().size && name.toByteArray().size < 101 && name.isNotBlank())
    checkPacket(name.all { !Character.isISOControl(it) && Character.getType(it) != Character.FORMAT.toInt() })
    checkPacket(avatar == null || avatar in 0..31)
}

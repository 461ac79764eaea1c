/*
 * Holds push routing state that round-trips through JSON: a key, a registered hash with its
 * expiry, named grants and learned routes. Every route is checked by pushRoute when loaded.
 */
package fr.dorberia.android.core

import java.util.Base64
import org.json.JSONObject

// Unpadded base64url form of exactly 32 bytes.
private val pushRoutePattern =
    Regex("""[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]""")

data class PushDirectory(
    val key: String? = null,
    val registeredHash: String? = null,
    val registeredUntil: Long = 0,
    val grants: Map<String, PushGrant> = mapOf(),
    val learned: Map<String, String> = mapOf(),
) {
    companion object {
        /**
         * Both "grants" and "learned" must be present as objects. A key that fails the pattern
         * silently becomes null, but a bad learned or grant route throws RejectedPacket. A missing
         * registeredUntil reads as 0.
         */
        fun fromJson(value: JSONObject): PushDirectory {
            val grantsJson = value.getJSONObject("grants")
            val learnedJson = value.getJSONObject("learned")
            return PushDirectory(
                key = pushRoute(value.optStringOrNull("key")),
                registeredHash = value.optStringOrNull("registeredHash"),
                registeredUntil = value.optLong("registeredUntil"),
                grants = buildMap {
                    for (name in grantsJson.keys().asSequence()) {
                        put(name, PushGrant.fromJson(grantsJson.getJSONObject(name)))
                    }
                },
                learned = buildMap {
                    for (name in learnedJson.keys().asSequence()) {
                        val route = pushRoute(learnedJson.getString(name)) ?: throw RejectedPacket()
                        put(name, route)
                    }
                },
            )
        }
    }

    fun toJson(): JSONObject = json(
        "key" to key,
        "registeredHash" to registeredHash,
        "registeredUntil" to registeredUntil,
        "grants" to JSONObject(grants.mapValues { it.value.toJson() }),
        "learned" to JSONObject(learned),
    )
}

/**
 * Encoding 32 bytes without padding gives 43 characters, the shape pushRoutePattern accepts.
 */
fun newPushSecret(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32))

/**
 * matches requires the whole string to fit, so a padded 44-character form ending in "=" gives
 * null.
 */
fun pushRoute(value: String?): String? =
    value?.takeIf { pushRoutePattern.matches(it) }

/**
 * A 2xx reply whose body lacks "ok" still counts as not accepted.
 */
internal fun BrokerReply.accepted(): Boolean =
    status in 200..299 && body.fromJson().optBoolean("ok")

/*
 * A delivery addressed to a peer and thread with a JSON payload, written to and read from JSON. On
 * reading, the optional fields fall back to defaults when they are missing.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class Delivery(
    val id: String,
    val peer: String,
    val thread: String,
    val payload: JSONObject,
    val position: Int = 0,
    val alerted: Boolean = false,
    val expiresAt: Long? = null,
    val endpoint: String? = null,
) {
    fun toJson() = json(
        "id" to id,
        "peer" to peer,
        "thread" to thread,
        "payload" to payload,
        "position" to position,
        "alerted" to alerted,
        "expiresAt" to expiresAt,
        "endpoint" to endpoint,
    )
    companion object {
        fun fromJson(data: JSONObject): Delivery = Delivery(
            id = data.getString("id"),
            peer = data.getString("peer"),
            thread = data.getString("thread"),
            payload = data.getJSONObject("payload"),
            position = data.optInt("position", 0),
            alerted = data.optBoolean("alerted"),
            expiresAt = data.optLong("expiresAt").takeIf { it > 0 },
            endpoint = data.optStringOrNull("endpoint"),
        )
    }
}

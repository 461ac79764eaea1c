/*
 * A peer paired with an expiry value, written to and read from JSON, with both fields required.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class Consumed(val peer: String, val expires: Long) {
    fun toJson() = json("peer" to peer, "expires" to expires)
    companion object { fun fromJson(data: JSONObject): Consumed = Consumed(data.getString("peer"), data.getLong("expires")) }
}

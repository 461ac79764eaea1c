/*
 * Pairs a validated route with a confirmed flag. fromJson throws RejectedPacket on a malformed
 * route, and toJson writes both fields back.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class PushGrant(val route: String, val confirmed: Boolean) {
    companion object {
        fun fromJson(value: JSONObject): PushGrant = PushGrant(
            route = pushRoute(value.getString("route")) ?: throw RejectedPacket(),
            confirmed = value.getBoolean("confirmed"),
        )
    }

    fun toJson(): JSONObject = json("route" to route, "confirmed" to confirmed)
}

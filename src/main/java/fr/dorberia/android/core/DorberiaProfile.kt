/*
 * Holds a display name and an integer avatar, written to JSON under matching keys.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class DorberiaProfile(
    val name: String,
    val avatar: Int,
) {
    internal fun toJson(): JSONObject =
        json(
            "name" to name,
            "avatar" to avatar,
        )
}

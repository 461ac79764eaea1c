/*
 * Converts a group's id, owner, title and members to and from JSON, and rejects parsed packets
 * that break the membership or title rules.
 */
package fr.dorberia.android.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class DorberiaGroup(val id: String, val owner: String, val title: String, val members: List<String>) {
    internal fun toJson(): JSONObject = json("id" to id, "owner" to owner, "title" to title, "members" to JSONArray(members))
    /**
     * A missing field throws JSONException from getString before any check runs.
     */
    companion object { @Throws(JSONException::class) fun fromJson(value: JSONObject): DorberiaGroup = DorberiaGroup(uuid(value.getString("id")), value.getString("owner"), value.getString("title"), value.strings("members")).also {
        // 3 to 17 distinct members, the owner among them, each a canonical 32-byte base64 key
        checkPacket(it.members.size in 3..17 && it.members.toSet().size == it.members.size)
        checkPacket(it.owner in it.members && it.members.all { one -> one.unb64(32).b64() == one })
        // The limit counts UTF-8 bytes, not characters, so accented titles reach it sooner.
        checkPacket(it.title.isNotBlank() && it.title.toByteArray().size <= 200)
    } }
}

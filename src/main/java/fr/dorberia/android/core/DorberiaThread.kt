/*
 * Models a conversation thread with its messages, state flags and optional group, and converts it
 * to and from JSON. toJson writes each constructor field under a key named after it, and fromJson
 * reads those same keys back. Messages and the group go through their own converters.
 */
package fr.dorberia.android.core

import org.json.JSONArray
import org.json.JSONObject

data class DorberiaThread(
    val id: String,
    val title: String,
    val avatar: Int? = null,
    val messages: List<DorberiaMessage> = emptyList(),
    val unreadCount: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val blocked: Boolean = false,
    val localOnly: Boolean = false,
    val group: DorberiaGroup? = null,
    val shareReadReceipts: Boolean = true,
    val supportsActivity: Boolean = false,
    val restoredSource: String? = null
) {
    /**
     * Returns an empty list for threads without a group, because only a group carries members.
     */
    val members: List<String> get() = group?.members ?: emptyList()
    val isGroup: Boolean get() = group != null

    internal fun toJson(): JSONObject = json(
        "id" to id,
        "title" to title,
        "avatar" to avatar,
        "messages" to JSONArray(messages.map { it.toJson() }),
        "unreadCount" to unreadCount,
        "pinned" to pinned,
        "muted" to muted,
        "archived" to archived,
        "blocked" to blocked,
        "localOnly" to localOnly,
        "group" to group?.toJson(),
        "shareReadReceipts" to shareReadReceipts,
        "supportsActivity" to supportsActivity,
        "restoredSource" to restoredSource
    )

    companion object {
        // The getString, getInt and getBoolean keys are required, and org.json throws
        // JSONException when they are missing. shareReadReceipts falls back to true and
        // supportsActivity to false, matching the constructor defaults. group becomes null when
        // its key is absent or does not hold an object.
        fun fromJson(data: JSONObject): DorberiaThread = DorberiaThread(
            id = data.getString("id"),
            title = data.getString("title"),
            avatar = data.optIntOrNull("avatar"),
            messages = data.array("messages").map(DorberiaMessage::fromJson),
            unreadCount = data.getInt("unreadCount"),
            pinned = data.getBoolean("pinned"),
            muted = data.getBoolean("muted"),
            archived = data.getBoolean("archived"),
            blocked = data.getBoolean("blocked"),
            localOnly = data.getBoolean("localOnly"),
            group = data.optJSONObject("group")?.let(DorberiaGroup::fromJson),
            shareReadReceipts = data.optBoolean("shareReadReceipts", true),
            supportsActivity = data.optBoolean("supportsActivity"),
            restoredSource = data.optStringOrNull("restoredSource")
        )
    }
}

/*
 * Records an attachment being received in a thread, with its remote reference, message, set of
 * received indices and last-touched time, and converts it to and from JSON.
 */
package fr.dorberia.android.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal data class IncomingFile(
    val thread: String,
    val remote: AttachmentRef,
    val message: DorberiaMessage,
    val received: Set<Int> = emptySet(),
    val touched: Long = now(),
) {
    fun toJson() = json(
        "thread" to thread,
        "remote" to remote.toJson(),
        "message" to message.toJson(),
        "received" to JSONArray(received),
        "touched" to touched
    )

    companion object {
        // Reads back the keys toJson writes; duplicate indices collapse into one set entry, and a
        // missing key throws JSONException.
        @Throws(RejectedPacket::class, JSONException::class)
        fun fromJson(value: JSONObject) = IncomingFile(
            thread = value.getString("thread"),
            remote = AttachmentRef.fromJson(value.getJSONObject("remote")),
            message = DorberiaMessage.fromJson(value.getJSONObject("message")),
            received = value.getJSONArray("received").let { items -> (0 until items.length()).map { items.getInt(it) }.toSet() },
            touched = value.getLong("touched")
        )
    }
}

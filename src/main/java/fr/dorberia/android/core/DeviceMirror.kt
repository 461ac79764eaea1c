/*
 * Serializes a job, thread, optional message and position to JSON and back; reading passes job and
 * message through uuid and treats a missing position as 0.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class DeviceMirror(
    val job: String,
    val thread: String,
    val message: String? = null,
    val position: Int = 0,
) {
    fun toJson() = json("job" to job, "thread" to thread, "message" to message, "position" to position)

    companion object {
        fun fromJson(value: JSONObject) = DeviceMirror(
            uuid(value.getString("job")),
            value.getString("thread"),
            value.optStringOrNull("message")?.let { uuid(it) },
            value.optInt("position"),
        )
    }
}

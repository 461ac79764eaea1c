package fr.dorberia.android.push

enum class AlertKind(
    val wire: String,
    val channel: String,
    val notificationId: Int,
) {
    MESSAGE("message", "private_message_alerts", 20),
    CALL("call", "private_call_alerts", 21);

    companion object {
        /** Accepts only an exact call payload or a message payload with a count from 1 to 99. */
        fun parse(data: Map<String, String>): AlertKind? = when {
            data.keys == setOf("kind") && data["kind"] == CALL.wire -> CALL
            // Extra keys reject the payload; the count only gates acceptance and is never
            // displayed.
            data.keys == setOf("kind", "count") && data["kind"] == MESSAGE.wire -> {
                val count = data["count"]?.toIntOrNull()
                // Non-numeric or out-of-range counts reject the payload.
                count?.takeIf { it in 1..99 }?.let { MESSAGE }
            }
            else -> null
        }
    }
}

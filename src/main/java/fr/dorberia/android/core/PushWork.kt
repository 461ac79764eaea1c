/*
 * Builds the JSON request body for a push action. The device token fid is sent as "token", and
 * platform and environment are filled in only when fid is present.
 */
package fr.dorberia.android.core

data class PushWork(
    val action: PushAction,
    val key: String,
    val fid: String? = null,
    val peer: String? = null,
    val route: String? = null,
) {
    fun body(): ByteArray = json(
        "action" to action.wire,
        "key" to key,
        "route" to route,
        "token" to fid,
        "platform" to if (fid != null) "fcm" else null,
        "environment" to if (fid != null) "production" else null,
    ).toBytes()
}

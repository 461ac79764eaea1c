package fr.dorberia.android.core

/**
 * The wire value is sent instead of the enum name, so REVOKE_GRANT is sent as "revokeGrant".
 */
enum class PushAction(val wire: String) {
    REGISTER("register"),
    REVOKE("revoke"),
    GRANT("grant"),
    REVOKE_GRANT("revokeGrant"),
    /** Sent by a contact with a route it learned; see alertPeer. */
    NOTIFY("notify"),
}

package fr.dorberia.android.core

/**
 * The wire value is sent instead of the enum name, so REVOKE_GRANT is sent as "revokeGrant".
 */
enum class PushAction(val wire: String) {
    REGISTER("register"),
    REVOKE("revoke"),
    GRANT("grant"),
    REVOKE_GRANT("revokeGrant"),
}

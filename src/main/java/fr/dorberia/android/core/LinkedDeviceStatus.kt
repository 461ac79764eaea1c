/*
 * Immutable snapshot of linked-device state; every field defaults to null or false, so callers set
 * only what applies.
 */
package fr.dorberia.android.core

data class LinkedDeviceStatus(
    val ticket: String? = null,
    val verification: String? = null,
    val pendingName: String? = null,
    val linkedName: String? = null,
    val isSecondary: Boolean = false,
    val waiting: Boolean = false,
    val revoked: Boolean = false,
    val syncing: Boolean = false,
)

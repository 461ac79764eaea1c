/*
 * Snapshot of the alert request, push availability and notification permission.
 */
package fr.dorberia.android.push

data class AlertPreference(
    val requested: Boolean,
    val available: Boolean,
    val permitted: Boolean,
)

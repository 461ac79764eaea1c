/*
 * Reads a device mirror's thread, possibly null, through index syntax.
 */
package fr.dorberia.android.core

internal object StagedThreadProperty {
    operator fun get(mirror: DeviceMirror): String? = mirror.thread
}

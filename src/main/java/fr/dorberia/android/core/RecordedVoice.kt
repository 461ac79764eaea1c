/*
 * Holds an attachment reference together with an integer recording duration.
 */
package fr.dorberia.android.core

data class RecordedVoice(val ref: AttachmentRef, val duration: Int)

/*
 * Models voice recording as four states; all but Idle carry elapsed seconds, and Paused adds
 * interrupted and finished flags.
 */
package fr.dorberia.android.core

sealed interface VoiceRecordingState {
    data object Idle : VoiceRecordingState
    data class Recording(val seconds: Int) : VoiceRecordingState
    data class Paused(
        val seconds: Int,
        val interrupted: Boolean,
        val finished: Boolean = false,
    ) : VoiceRecordingState
    data class Failed(val seconds: Int) : VoiceRecordingState
}

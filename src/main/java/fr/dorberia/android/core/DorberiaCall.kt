package fr.dorberia.android.core

/**
 * Immutable snapshot of a call.
 */
data class DorberiaCall(
    val id: String,
    val name: String,
    val stage: CallStage,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val videoRequested: Boolean = false,
    val videoReady: Boolean = false,
    val cameraEnabled: Boolean = false,
    val remoteVideo: Boolean = false,
)

package fr.dorberia.android.core

/**
 * Only the video link is opened for this session.
 */
private suspend fun DorberiaCalls.openAudioVideo(active: DorberiaCalls.Session) {
        openVideo(active)
    }

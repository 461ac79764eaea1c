/*
 * Starts video for the given session by delegating directly to openVideo.
 */
package fr.dorberia.android.core

internal suspend fun DorberiaCalls.openVideoAfterAudio(active: DorberiaCalls.Session) {
        openVideo(active)
    }

/*
 * Handles a failed video link by turning the camera flag off and raising an issue.
 */
package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

internal suspend fun DorberiaCalls.failVideo(active: DorberiaCalls.Session, failed: CallVideoLink) {
                mutex.withLock {
                    // A stale session or a replaced video link is ignored.
                    if (session === active && active.video === failed) {
                        current.value = current.value?.copy(cameraEnabled = false)
                        issue("Caméra indisponible.", "Camera is unavailable.")
                    }
                }
            }

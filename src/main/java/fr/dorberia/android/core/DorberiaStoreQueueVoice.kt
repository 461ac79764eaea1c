package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

/** Attache une note vocale enregistrée au fil indiqué. */
suspend fun DorberiaStore.queueVoice(threadID: String, recording: RecordedVoice) = voiceRecorder.transfer(recording) { mutex.withLock {
    // A missing identity throws before anything is committed.
    identityOrThrow()
    commit(withAttachment(threadID, null, recording.ref, recording.duration))
} }

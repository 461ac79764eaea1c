package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

/** Attaches a recorded voice note to the given thread. */
suspend fun DorberiaStore.queueVoice(threadID: String, recording: RecordedVoice) = voiceRecorder.transfer(recording) { mutex.withLock {
    // A missing identity throws before anything is committed.
    identityOrThrow()
    commit(withAttachment(threadID, null, recording.ref, recording.duration))
} }

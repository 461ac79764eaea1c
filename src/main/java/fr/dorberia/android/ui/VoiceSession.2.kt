package fr.dorberia.android.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaStore

/** Cycle vocal composé autour d'un [fr.dorberia.android.core.DorberiaStore]. */
@Composable
fun rememberVoiceSession(store: DorberiaStore, snackbar: SnackbarHostState): VoiceSession {
    val scope = rememberCoroutineScope()
    val voiceState = store.voiceRecorder.state.collectAsStateWithLifecycle()
    // This value survives activity recreation, so a dictation target outlives the session that is
    // rebuilt around it.
    val pending = rememberSaveable { mutableStateOf<DictationTarget?>(null) }
    val alreadyPending = stringResource(R.string.voice_already_pending)
    val sendFailed = stringResource(R.string.voice_send_failed)
    val recordingFailed = stringResource(R.string.voice_recording_failed)
    // The strings are keys so that a locale or configuration change rebuilds the session with the
    // new messages.
    val voice = remember(store, scope, alreadyPending, sendFailed, recordingFailed) {
        VoiceSession(
            store = store,
            pending = pending,
            state = voiceState,
            scope = scope,
            notify = { snackbar.showSnackbar(it) },
            alreadyPendingMessage = alreadyPending,
            sendFailedMessage = sendFailed,
            recordingFailedMessage = recordingFailed,
        )
    }

    // Met la dictée en pause (avec sauvegarde) dès que l'hôte passe en ON_PAUSE.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the session, so a rebuilt session gets its own observer and the old one stops
    // receiving pauses.
    DisposableEffect(lifecycle, voice) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) voice.pause(save = true)
        }
        lifecycle.addObserver(observer)
        // Removing the observer keeps the lifecycle from holding a session that has left the
        // composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    return voice
}

/**
 * Sort l'écran du cycle vocal dès qu'il ne peut plus en garantir le suivi :
 * `onDispose` s'exécute quand une clé (session ou identité du fil) change ou
 * que le bloc quitte la composition. [blocked] couvre les contextes où
 * l'écran reste composé mais ne doit plus dicter.
 */
@Composable
fun VoicePauseWhenLeaving(voice: VoiceSession, threadId: String, blocked: Boolean) {
    DisposableEffect(voice, threadId) {
        onDispose {
            // `belongsTo` : ne pas interrompre une dictée qui appartient
            // déjà à un autre fil.
            if (voice.belongsTo(threadId)) voice.pause(save = true)
        }
    }
    // This reruns whenever blocked changes. Only a switch to true pauses the session, and going
    // back to false never resumes it.
    LaunchedEffect(blocked, voice, threadId) {
        if (blocked && voice.belongsTo(threadId)) voice.pause(save = true)
    }
}

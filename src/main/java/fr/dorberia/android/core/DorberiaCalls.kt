/*
 * Runs at most one encrypted voice or video call at a time. Outgoing calls start from a thread,
 * and incoming invites arrive through the store's signal receiver; after the answer and key
 * derivation, an audio link opens, followed by an optional video link once audio runs. The
 * session, the seen-invite map and the published call state are all changed under one mutex. Each
 * coroutine checks that the session it captured is still the current one before acting, so work
 * left over from an ended call is dropped. Public actions are fire-and-forget launches on an IO
 * scope, and errors reach showError as a French or English message.
 */
package fr.dorberia.android.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.Surface
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Constructing an instance registers it as the store's call signal receiver and call link
 * receiver.
 */
class DorberiaCalls(
    private val context: Context,
    private val store: DorberiaStore,
    private val showError: (String) -> Unit,
) {
    /**
     * Computed once: it needs a microphone feature and Opus support. It gates start and every
     * incoming signal, since receive returns false when it is unset.
     */
    val isSupported: Boolean by lazy {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) &&
            CallOpus.supported()
    }
    /**
     * Video also requires audio support, so a device without a microphone never reports video.
     */
    val isVideoSupported: Boolean by lazy {
        isSupported &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
            CallVideoCapture.supported()
    }

    /**
     * Per-call state. The opening set holds channels reserved while their link authenticates, and
     * opened holds channels already authenticated; together they stop a second link for the same
     * channel. The jobs are kept so finish can cancel them. The remote surface is kept so that a
     * video link created later can attach to it.
     */
    internal data class Session(
        val peer: PeerCard,
        val offer: CallSignal,
        val role: CallRole,
        var keys: CallSecrets? = null,
        val opening: MutableSet<CallChannel> = mutableSetOf(),
        val opened: MutableSet<CallChannel> = mutableSetOf(),
        var audio: CallAudio? = null,
        var signaling: Job? = null,
        var media: Job? = null,
        var timeout: Job? = null,
        var videoJob: Job? = null,
        var video: CallVideoLink? = null,
        var remoteSurface: Surface? = null,
    )

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope or its
     * siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards session, current and seen. The Kotlin Mutex is not reentrant, so helpers such as
     * finish, install, setStage and keys run while it is already held and never lock it
     * themselves.
     */
    internal val mutex = Mutex()
    /**
     * Null whenever no call exists; finish sets it back to null.
     */
    internal val current = MutableStateFlow<DorberiaCall?>(null)
    val state: StateFlow<DorberiaCall?> = current.asStateFlow()
    /**
     * Compared by identity (===) throughout, so a coroutine from an earlier call cannot act on a
     * newer one.
     */
    internal var session: Session? = null
    /**
     * Maps an invite id to the now() value at which it was accepted, so a repeated invite is
     * refused.
     */
    private val seen = linkedMapOf<String, Long>()

    init {
        store.setCallSignalReceiver { peer, signal -> receive(peer, signal) }
        store.setCallLinkReceiver { opening, stream -> acceptLink(opening, stream) }
    }

    fun start(threadId: String, video: Boolean = false) {
        scope.launch {
            // The && binds tighter than ||: every call needs audio support and the record
            // permission, and a video call also needs video support.
            if (!isSupported || video && !isVideoSupported || !microphoneAllowed()) return@launch
            val peer = store.callContact(threadId) ?: return@launch
            // Returns null when a call already exists, and start then does nothing; the invite is
            // sent outside the lock.
            val activeSession = mutex.withLock {
                if (session != null) return@withLock null
                install(
                    peer = peer,
                    offer = CallSignal.create(uid(), CallSignal.Kind.INVITE, video),
                    role = CallRole.CALLER,
                )
            } ?: return@launch
            signal(activeSession, activeSession.offer)
        }
    }

    /**
     * Only works while the call is INCOMING. Keys are stored under the lock before the answer is
     * sent, because acceptLink refuses any link while the session has no keys.
     */
    fun answer() {
        scope.launch {
            if (!microphoneAllowed()) return@launch
            val prepared = mutex.withLock {
                val activeSession = session ?: return@launch
                if (current.value?.stage != CallStage.INCOMING) return@launch
                // The answer reuses the offer's id and video flag, which the caller's ANSWER
                // branch checks against its own offer.
                val reply = CallSignal.create(
                    id = activeSession.offer.id,
                    kind = CallSignal.Kind.ANSWER,
                    video = activeSession.offer.video,
                )
                activeSession.keys = keys(activeSession, reply)
                setStage(CallStage.CONNECTING)
                activeSession to reply
            }
            signal(prepared.first, prepared.second)
        }
    }

    /**
     * If the call is still incoming it is declined; otherwise it is ended. The peer id and signal
     * are captured before finish clears the session.
     */
    fun hangUp() {
        scope.launch {
            val notice = mutex.withLock {
                val activeSession = session ?: return@launch
                val stage = current.value?.stage
                val kind = if (stage == CallStage.INCOMING) {
                    CallSignal.Kind.DECLINE
                } else {
                    CallSignal.Kind.END
                }
                finish()
                // The send itself happens outside the lock, after the session is already cleared.
                activeSession.peer.id to
                    CallSignal.create(activeSession.offer.id, kind, activeSession.offer.video)
            }
            // A failed send is ignored, because the call is already torn down locally.
            runCatching { store.sendCallSignal(notice.first, notice.second) }
        }
    }

    /**
     * Needs a running audio object, so it does nothing before useAudio installs one. The new value
     * is the flip of the published muted flag.
     */
    fun toggleMute() {
        scope.launch {
            mutex.withLock {
                val value = current.value ?: return@launch
                val audio = session?.audio ?: return@launch
                val muted = !value.muted
                audio.mute(muted)
                current.value = value.copy(muted = muted)
            }
        }
    }

    /**
     * The published speaker flag changes only if the audio output accepts the switch.
     */
    fun toggleSpeaker() {
        scope.launch {
            mutex.withLock {
                val value = current.value ?: return@launch
                val audio = session?.audio ?: return@launch
                val speaker = !value.speaker
                runCatching { audio.setSpeaker(speaker) }.fold(
                    onSuccess = { current.value = value.copy(speaker = speaker) },
                    onFailure = { issue("Sortie audio indisponible.", "Audio output is unavailable.") },
                )
            }
        }
    }

    /**
     * The surface is stored even without a video link, so useVideo can apply it later. Clearing it
     * also clears the remoteVideo flag.
     */
    fun setRemoteSurface(surface: Surface?) {
        scope.launch {
            mutex.withLock {
                val activeSession = session ?: return@launch
                activeSession.remoteSurface = surface
                activeSession.video?.setSurface(surface)
                if (surface == null) {
                    current.value = current.value?.copy(remoteVideo = false)
                }
            }
        }
    }

    /**
     * Needs a live video link. Stopping the camera always updates the state, while starting it
     * updates the state only on success.
     */
    fun toggleCamera() {
        scope.launch {
            mutex.withLock {
                val value = current.value ?: return@launch
                val video = session?.video ?: return@launch
                if (value.cameraEnabled) {
                    video.stopCamera()
                    current.value = value.copy(cameraEnabled = false)
                } else {
                    runCatching { video.startCamera() }.fold(
                        onSuccess = { current.value = value.copy(cameraEnabled = true) },
                        onFailure = { issue("Caméra indisponible.", "Camera is unavailable.") },
                    )
                }
            }
        }
    }

    /**
     * With no argument it ends any call; with a peer id it ends the call only if it is with that
     * peer.
     */
    internal fun disconnect(peerID: String? = null) {
        scope.launch {
            mutex.withLock {
                val activeSession = session ?: return@launch
                if (peerID == null || peerID == activeSession.peer.id) {
                    finish()
                }
            }
        }
    }

    /**
     * Returns true when the signal is accepted. Apart from INVITE, a signal must match the
     * session's offer id, its peer and its video flag.
     */
    private suspend fun receive(peer: PeerCard, signal: CallSignal): Boolean {
        if (!isSupported) return false
        return mutex.withLock {
            when (signal.kind) {
                CallSignal.Kind.INVITE -> {
                    // Invites are remembered for 90 seconds, at most 128 at a time.
                    seen.entries.removeAll { it.value <= now() - 90 }
                    // Example: an invite accepted at now() 100 is purged once now() reaches 190,
                    // since 100 <= 190 - 90. Until then, the same id is refused.
                    if (
                        session == null &&
                        signal.id !in seen &&
                        seen.size < 128
                    ) {
                        seen[signal.id] = now()
                        install(
                            peer = peer,
                            offer = signal.copy(secret = signal.secret?.copyOf()),
                            role = CallRole.CALLEE,
                        )
                        true
                    } else {
                        false
                    }
                }

                CallSignal.Kind.ANSWER -> {
                    val activeSession = session
                    // Only a caller whose call is still OUTGOING takes an answer, so a duplicate
                    // answer after CONNECTING is refused.
                    if (
                        activeSession == null ||
                        activeSession.offer.id != signal.id || activeSession.peer.id != peer.id ||
                        activeSession.offer.video != signal.video ||
                        activeSession.role != CallRole.CALLER ||
                        current.value?.stage != CallStage.OUTGOING
                    ) {
                        false
                    } else {
                        val negotiated = keys(activeSession, signal)
                        activeSession.keys = negotiated
                        setStage(CallStage.CONNECTING)
                        // The audio link is opened in its own job so receive returns without
                        // waiting on the network; finish can cancel the job through session.media.
                        activeSession.media = scope.launch {
                            try {
                                val wire = mutex.withLock {
                                    // Throwing cancellation here ends the job quietly, since the
                                    // catch below rethrows it instead of calling failed.
                                    if (session !== activeSession) throw CancellationException()
                                    negotiated.codec(CallChannel.AUDIO, CallRole.CALLER)
                                }
                                val link = store.openCallLink(peer.id, wire)
                                useAudio(activeSession, link)
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (_: Exception) {
                                failed(activeSession)
                            }
                        }
                        true
                    }
                }

                // A decline is accepted at any stage before ACTIVE.
                CallSignal.Kind.DECLINE -> {
                    val activeSession = session
                    if (
                        activeSession == null ||
                        activeSession.offer.id != signal.id || activeSession.peer.id != peer.id ||
                        activeSession.offer.video != signal.video ||
                        activeSession.role != CallRole.CALLER ||
                        current.value?.stage == CallStage.ACTIVE
                    ) {
                        false
                    } else {
                        finish()
                        issue("Appel refusé.", "Call declined.")
                        true
                    }
                }

                // Either role may end the call at any stage.
                CallSignal.Kind.END -> {
                    val activeSession = session
                    if (
                        activeSession == null ||
                        activeSession.offer.id != signal.id || activeSession.peer.id != peer.id ||
                        activeSession.offer.video != signal.video
                    ) {
                        false
                    } else {
                        finish()
                        true
                    }
                }
            }
        }
    }

    /**
     * The callee's side of link setup. A channel is reserved under the lock, authenticated outside
     * it, then started under the lock again. Video is accepted only if the offer asked for it, the
     * device supports it and audio is already open. The offer id is compared without regard to
     * case against the string form of the opening id.
     */
    private suspend fun acceptLink(opening: CallOpening, stream: TorMediaStream): Boolean {
        val preparation = mutex.withLock {
            val activeSession = session ?: return false
            val negotiated = activeSession.keys ?: return false
            if (
                activeSession.role != CallRole.CALLEE ||
                opening.channel in activeSession.opened ||
                opening.channel in activeSession.opening ||
                !activeSession.offer.id.equals(opening.id.toString(), ignoreCase = true) ||
                opening.channel == CallChannel.VIDEO && (
                    !canUseVideo(activeSession) ||
                        CallChannel.AUDIO !in activeSession.opened
                    )
            ) {
                return false
            }
            // The reservation makes a second concurrent opening of the same channel fail the check
            // above.
            activeSession.opening += opening.channel
            activeSession to negotiated.codec(opening.channel, CallRole.CALLEE)
        }
        // Set inside the accept callback once the opening is authenticated, before the channel moves
        // from opening to opened. If accept fails before that point, only the reservation is released.
        // If it fails after, a failed audio link ends the call.
        val authenticated = AtomicBoolean()
        val link = try {
            AuthenticatedCallLink.accept(opening, stream, preparation.second) {
                markChannelOpened(authenticated, preparation.first, opening)
            }
        } catch (cause: Exception) {
            if (!authenticated.get()) {
                mutex.withLock {
                    preparation.first.opening -= opening.channel
                }
            } else if (opening.channel == CallChannel.AUDIO) {
                failed(preparation.first)
            }
            // java.util.concurrent.CancellationException is an Exception, so it reaches this
            // catch; the cleanup runs first, then it is rethrown.
            if (cause is CancellationException) throw cause
            return false
        }
        return mutex.withLock {
            // The call ended or changed while the link authenticated, so the link is closed and
            // refused.
            if (session !== preparation.first) {
                link.close()
                false
            } else {
                if (opening.channel == CallChannel.AUDIO) {
                    preparation.first.media = scope.launch {
                        try {
                            useAudio(preparation.first, link)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (_: Exception) {
                            failed(preparation.first)
                        }
                    }
                } else {
                    // This job has no catch, because useVideo handles its own errors without
                    // ending the call.
                    preparation.first.videoJob = scope.launch {
                        useVideo(preparation.first, link)
                    }
                }
                true
            }
        }
    }

    /**
     * Publishes the audio object, then runs it. The block given to run cancels the no-answer
     * timeout, marks the call ACTIVE and, for a caller with video, starts the video job. Once run
     * returns, failed ends the call if this session is still current; the finally closes the audio
     * either way.
     */
    private suspend fun useAudio(activeSession: Session, link: AuthenticatedCallLink) {
        val audio = CallAudio(context, link)
        try {
            mutex.withLock {
                if (session !== activeSession) throw CancellationException()
                activeSession.audio = audio
            }
            audio.run {
                mutex.withLock {
                    if (session !== activeSession) throw CancellationException()
                    // Once the call is ACTIVE, the timeout check would already skip it; cancelling
                    // the job also frees it early.
                    activeSession.timeout?.cancel()
                    activeSession.timeout = null
                    setStage(CallStage.ACTIVE)
                    // Only the caller opens video. The callee receives it through acceptLink,
                    // which requires AUDIO in opened.
                    if (activeSession.role == CallRole.CALLER && canUseVideo(activeSession)) {
                        activeSession.videoJob = scope.launch { openVideoAfterAudio(activeSession) }
                    }
                }
            }
            failed(activeSession)
        } finally {
            audio.close()
        }
    }

    /**
     * Opens the caller's video link. A missing key or any failure shows the video message and
     * leaves the audio call running.
     */
    internal suspend fun openVideo(activeSession: Session) {
        try {
            val prepared = mutex.withLock {
                if (session !== activeSession) throw CancellationException()
                val negotiated = activeSession.keys ?: throw RejectedPacket()
                activeSession.peer.id to
                    negotiated.codec(CallChannel.VIDEO, CallRole.CALLER)
            }
            val link = store.openCallLink(prepared.first, prepared.second)
            useVideo(activeSession, link)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            mutex.withLock {
                if (session === activeSession) {
                    videoUnavailable()
                }
            }
        }
    }

    private suspend fun useVideo(activeSession: Session, link: AuthenticatedCallLink) {
        // A failed camera only turns local video off; failVideo ignores a replaced or closed link.
        val video = CallVideoLink(context, link) { failed ->
            scope.launch { failVideo(activeSession, failed) }
        }
        try {
            mutex.withLock {
                if (session !== activeSession) throw CancellationException()
                activeSession.video = video
                // Applies any surface set through setRemoteSurface before this link existed.
                video.setSurface(activeSession.remoteSurface)
                current.value = current.value?.copy(videoReady = true)
            }
            video.run { remote ->
                mutex.withLock {
                    // The state is published only when the remote flag changes, so repeated
                    // reports cause no redundant updates.
                    if (session === activeSession && current.value?.remoteVideo != remote) {
                        current.value = current.value?.copy(remoteVideo = remote)
                    }
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            mutex.withLock {
                if (session === activeSession) {
                    videoUnavailable()
                }
            }
        } finally {
            // The session's video field is cleared only if it still holds this link, since a later
            // link may have replaced it. The video flags are reset only while this call is
            // current.
            video.close()
            mutex.withLock {
                if (activeSession.video === video) activeSession.video = null
                if (session === activeSession) {
                    current.value = current.value?.copy(
                        videoReady = false,
                        cameraEnabled = false,
                        remoteVideo = false,
                    )
                }
            }
        }
    }

    private fun canUseVideo(activeSession: Session): Boolean =
        activeSession.offer.video && isVideoSupported

    private fun videoUnavailable() {
        issue(
            "Vidéo indisponible. L’appel continue en audio.",
            "Video unavailable. The call continues with audio.",
        )
    }

    /**
     * Must be called with the mutex held and no session set. It replaces the session and the
     * published state, and the stage follows the role.
     */
    private fun install(peer: PeerCard, offer: CallSignal, role: CallRole): Session {
        val activeSession = Session(peer = peer, offer = offer, role = role)
        session = activeSession
        current.value = DorberiaCall(
            id = offer.id,
            name = peer.name,
            stage = if (role == CallRole.CALLER) CallStage.OUTGOING else CallStage.INCOMING,
            videoRequested = canUseVideo(activeSession),
        )
        // Ends the call when it is not active after 45 seconds.
        activeSession.timeout = scope.launch {
            delay(45_000L)
            mutex.withLock {
                // A newer call, or one that became ACTIVE in time, is left alone.
                if (session === activeSession && current.value?.stage != CallStage.ACTIVE) {
                    finish()
                    issue("Pas de réponse.", "No answer.")
                }
            }
        }
        return activeSession
    }

    /**
     * Stores the sending coroutine's job so finish can cancel a send in flight. If the session was
     * replaced, nothing is sent.
     */
    private suspend fun signal(activeSession: Session, message: CallSignal) {
        try {
            mutex.withLock {
                if (session !== activeSession) return
                activeSession.signaling = coroutineContext[Job]
            }
            store.sendCallSignal(activeSession.peer.id, message)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            failed(activeSession)
        } finally {
            // The offer keeps its secret; every other signal is wiped once sent.
            if (message !== activeSession.offer) message.secret?.fill(0)
        }
    }

    /**
     * Both sides pass the caller's identity before the callee's: the caller gives local then
     * remote, and the callee gives remote then local.
     */
    private fun keys(activeSession: Session, signal: CallSignal): CallSecrets {
        val local = store.callIdentity()
        val remote = activeSession.peer.id.unb64(32)
        return if (activeSession.role == CallRole.CALLER) {
            CallSecrets.fromSignals(activeSession.offer, signal, local!!, remote)
        } else {
            CallSecrets.fromSignals(activeSession.offer, signal, remote, local!!)
        }
    }

    /**
     * Takes the mutex, so it must not be called while holding it. The identity check keeps a stale
     * job from ending a newer call.
     */
    private suspend fun failed(activeSession: Session) = mutex.withLock {
        if (session === activeSession) {
            finish()
            issue("Appel interrompu.", "Call interrupted.")
        }
    }

    /**
     * Must be called with the mutex held. The session is cleared first, so every coroutine that
     * later rechecks finds it gone. Then the media is closed, the jobs are cancelled, the keys are
     * closed and the offer secret is zeroed.
     */
    private fun finish() {
        val activeSession = session ?: return
        session = null
        current.value = null
        activeSession.audio?.close()
        activeSession.video?.close()
        activeSession.signaling?.cancel()
        activeSession.media?.cancel()
        activeSession.videoJob?.cancel()
        activeSession.timeout?.cancel()
        activeSession.keys?.close()
        activeSession.offer.secret?.fill(0)
    }

    /**
     * Does nothing when no call is published.
     */
    private fun setStage(stage: CallStage) {
        current.value = current.value?.copy(stage = stage)
    }

    /**
     * Only checks the runtime permission and never requests it, so calls without it return
     * silently.
     */
    private fun microphoneAllowed(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Picks the French text when the default locale's language is "fr", and English for any other
     * language.
     */
    internal fun issue(fr: String, en: String) {
        val french = Locale.getDefault().language == "fr"
        showError(if (french) fr else en)
    }
}

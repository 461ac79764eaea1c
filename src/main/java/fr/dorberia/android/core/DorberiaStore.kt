package fr.dorberia.android.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import fr.dorberia.android.BackgroundDelivery
import fr.dorberia.android.DorberiaConditions
import fr.dorberia.android.R
import fr.dorberia.android.push.AlertKind
import fr.dorberia.android.push.DorberiaAlerts
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any French locale, whatever its region, gets French; every other language gets English.
 */
internal fun translated(french: String, english: String): String =
    if (Locale.getDefault().language == "fr") french else english

/** A contact's own conversation: not a group, the notes, a blocked contact or a restored archive. */
internal val DorberiaThread.direct: Boolean get() = !isGroup && !localOnly && !blocked && restoredSource == null

/**
 * The one store of the process: the persisted [ChatDisk], the identity, and every operation the
 * screens call. What must reach a peer is queued in [ChatDisk.outgoing].
 */
class DorberiaStore(context: Context) {
    internal val context: Context = context.applicationContext
    internal val mutex = Mutex()
    internal var disk = ChatDisk()
    @Volatile internal var identity: LocalIdentity? = null
    internal val shelf = SealedShelf(this.context)
    internal val mutableState = MutableStateFlow(DorberiaState())
    val state: StateFlow<DorberiaState> = mutableState.asStateFlow()

    /** True while a screen of the app is in front. */
    internal val activity = MutableStateFlow(false)
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val work = Channel<Unit>(Channel.CONFLATED)
    private val nextAttempt = ConcurrentHashMap<QueueKey, Long>()
    private val typingTimers = ConcurrentHashMap<String, Job>()

    // Declared before calls, whose constructor registers both receivers.
    private var callSignalReceiver: (suspend (PeerCard, CallSignal) -> Boolean)? = null
    @Volatile internal var incomingCallLinks: (suspend (CallOpening, TorMediaStream) -> Boolean)? = null
    @Volatile internal var protocol: PeerProtocol? = null
    @Volatile internal var daemon: TorDaemon? = null
    @Volatile internal var local: PeerCard? = null

    val attachmentVault = AttachmentVault(this.context)
    val voiceRecorder = VoiceRecorder(this.context, attachmentVault)
    val driveBackup = DriveConversationBackup(this.context, shelf)
    internal val alerts = DorberiaAlerts.get(this.context)
    val calls = DorberiaCalls(this.context, this, ShowIssueCallback(this))

    init {
        scope.launch {
            guarded(StateLoader(this@DorberiaStore))
            launch { BackgroundDelivery.follow(context, NetworkingAllowedFlow(state)) }
            runNetwork()
        }
    }

    // State and persistence

    /** Persists first; only a saved disk replaces the current one and is published. Lock held. */
    internal fun commit(next: ChatDisk, stage: Boolean = true) {
        val mirrored = mirrored(disk, next, stage)
        shelf.save(mirrored.toJson())
        disk = mirrored
        publish()
        work.trySend(Unit)
    }

    internal fun publish() {
        mutableState.update {
            it.copy(
                profile = disk.profile,
                threads = disk.threads,
                shareReadReceipts = disk.shareReadReceipts,
                shareTyping = disk.shareTyping,
                devices = deviceStatus(),
                peerNames = disk.peers.mapValues { (_, peer) -> peer.name },
            )
        }
    }

    internal fun identityOrThrow(): LocalIdentity = identity ?: throw RejectedPacket()

    internal fun showIssue(code: String) {
        mutableState.update { it.copy(error = code) }
    }

    fun clearError() {
        mutableState.update { it.copy(error = null) }
    }

    /** Runs block and shows any failure but cancellation as an issue. */
    internal suspend fun guarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showIssue(e.javaClass.simpleName)
        }
    }

    private fun launchGuarded(block: suspend () -> Unit) {
        scope.launch { guarded(block) }
    }

    /** This device's own card id: the hash of its signing key, as in [PeerCard.id]. Lock held. */
    internal fun deviceID(): String = identityOrThrow().signing.generatePublicKey().encoded.hash().b64()

    /** The account this device belongs to: the primary of its roster, or itself. Lock held. */
    internal fun ownID(): String = disk.ownRoster?.primary?.id ?: deviceID()

    /** Only a primary device invites contacts and changes the profile. Lock held. */
    internal fun isPrimary(): Boolean =
        disk.requestedPairing == null && (disk.ownRoster == null || disk.ownRoster?.primary?.id == deviceID())

    /** Lock held. */
    internal fun deviceStatus(): LinkedDeviceStatus {
        val me = identity?.let { deviceID() }
        val roster = disk.ownRoster
        val secondary = roster != null && roster.primary.id != me || disk.requestedPairing != null
        val issued = disk.issuedPairing?.takeIf { it.expires > now() }
        val requested = disk.requestedPairing
        val own = local
        val verification = when {
            issued?.candidate != null && own != null ->
                runCatching { DeviceInvitation.verification(issued.token, own, issued.candidate) }.getOrNull()
            requested?.secondary != null ->
                runCatching { DeviceInvitation.verification(requested.invitation.token, requested.invitation.peer, requested.secondary) }.getOrNull()
            else -> null
        }
        return LinkedDeviceStatus(
            ticket = issued?.takeIf { it.candidate == null && own != null }?.let {
                DeviceInvitation.link(Invitation(own!!, it.token, it.expires), identityOrThrow().signing)
            },
            verification = verification,
            pendingName = issued?.candidate?.name ?: requested?.invitation?.peer?.name,
            linkedName = roster?.let { if (it.primary.id == me) it.secondary?.name else it.primary.name },
            isSecondary = secondary,
            waiting = requested != null && disk.profile == null,
            revoked = me != null && disk.revokedDevice?.id == me,
            syncing = roster != null && roster.secondary != null && !disk.deviceReady,
        )
    }

    // Terms, identity, profile and settings

    fun acceptTerms() {
        DorberiaConditions.accept(context)
        mutableState.update { it.copy(termsAccepted = true) }
    }

    fun createIdentity(name: String, avatar: Int) = launchGuarded {
        mutex.withLock {
            validateProfile(name, avatar)
            checkPacket(state.value.termsAccepted && disk.profile == null && disk.requestedPairing == null)
            identityOrThrow()
            commit(disk.copy(profile = DorberiaProfile(name, avatar)))
        }
    }

    /** Saves the profile and tells every contact about it. */
    fun saveProfile(name: String, avatar: Int) = launchGuarded {
        mutate {
            validateProfile(name, avatar)
            checkPacket(isPrimary() && disk.profile != null)
            val profile = DorberiaProfile(name, avatar)
            if (profile == disk.profile) disk
            else disk.copy(profile = profile).queue(contacts() + listOfNotNull(linkedDevice()?.id), null) {
                json("kind" to "profile", "id" to uid(), "name" to name, "avatar" to avatar, "deviceRoster" to disk.ownRoster?.signed?.toJson())
            }
        }
    }

    fun setShareReadReceipts(enabled: Boolean) = launchGuarded { mutate { disk.copy(shareReadReceipts = enabled) } }

    fun setShareTyping(enabled: Boolean) = launchGuarded { mutate { disk.copy(shareTyping = enabled) } }

    // Threads

    /** Direct, unblocked contact threads. Lock held. */
    internal fun directThread(id: String): DorberiaThread? = disk.threads.firstOrNull { it.id == id && it.direct }

    private fun contacts(): List<String> = disk.threads.filter { it.direct }.map { it.id }

    internal fun ChatDisk.thread(id: String): DorberiaThread = threads.firstOrNull { it.id == id } ?: throw RejectedPacket()

    internal fun ChatDisk.withThread(id: String, change: (DorberiaThread) -> DorberiaThread): ChatDisk {
        thread(id)
        return copy(threads = threads.map { if (it.id == id) change(it) else it })
    }

    /** Queues one delivery of payload for each peer, and messages also for its linked device; a group payload names its group. */
    internal fun ChatDisk.queue(peers: List<String>, thread: String?, payload: () -> JSONObject): ChatDisk {
        val own = ownID()
        val body = payload()
        val linked = body.optString("kind") in setOf("group", "message", "edit", "reaction")
        return copy(outgoing = outgoing + peers.filter { it != own }.flatMap { peer ->
            (listOf(null) + listOfNotNull(peerRosters[peer]?.secondary?.id?.takeIf { linked })).map {
                Delivery(id = uid(), peer = peer, thread = thread ?: peer, payload = JSONObject(body.toString()), endpoint = it)
            }
        })
    }

    /** Whom a thread's messages go to: nobody for notes and restored archives, every other member for a group. */
    internal fun recipients(thread: DorberiaThread): List<String> = when {
        thread.localOnly || thread.restoredSource != null || thread.blocked -> emptyList()
        thread.isGroup -> thread.members
        else -> listOf(thread.id)
    }

    private fun ChatDisk.queueFor(thread: DorberiaThread, payload: JSONObject): ChatDisk {
        val peers = recipients(thread)
        if (thread.isGroup) payload.put("group", thread.group!!.id)
        return queue(peers, thread.id) { payload }
    }

    fun markRead(threadID: String) = launchGuarded {
        mutate {
            val thread = disk.thread(threadID)
            val unread = thread.messages.filter { it.unreadForReceipt }.map { it.id }
            val next = disk.withThread(threadID) { current ->
                current.copy(unreadCount = 0, messages = current.messages.map { if (it.unreadForReceipt) it.copy(unreadForReceipt = false) else it })
            }
            if (unread.isNotEmpty() && disk.shareReadReceipts && thread.shareReadReceipts && directThread(threadID) != null) {
                next.queue(listOf(threadID), threadID) { json("kind" to "read", "ids" to JSONArray(unread)) }
            } else next
        }
    }

    fun markUnread(threadID: String) = launchGuarded {
        mutate { disk.withThread(threadID) { if (it.unreadCount > 0) it else it.copy(unreadCount = 1) } }
    }

    fun togglePin(threadID: String) = launchGuarded { mutate { disk.withThread(threadID) { it.copy(pinned = !it.pinned) } } }

    fun setArchived(threadID: String, archived: Boolean) = launchGuarded {
        mutate { disk.withThread(threadID) { it.copy(archived = archived) } }
    }

    fun setMuted(threadID: String, muted: Boolean) = launchGuarded {
        mutate { disk.withThread(threadID) { it.copy(muted = muted) } }
    }

    /** Per-thread read receipts, on top of the global setting. */
    fun setThreadReceipts(threadID: String, enabled: Boolean) = launchGuarded {
        mutate { disk.withThread(threadID) { it.copy(shareReadReceipts = enabled) } }
    }

    /** A blocked contact's queued deliveries are dropped and its messages refused. */
    fun setBlocked(threadID: String, blocked: Boolean) = launchGuarded {
        mutate {
            val thread = disk.thread(threadID)
            checkPacket(isPrimary() && !thread.isGroup && !thread.localOnly)
            disk.withThread(threadID) { it.copy(blocked = blocked) }.copy(
                blocked = if (blocked) disk.blocked + threadID else disk.blocked - threadID,
                outgoing = if (blocked) disk.outgoing.filterNot { it.peer == threadID } else disk.outgoing,
            )
        }
        if (blocked) calls.disconnect(threadID)
    }

    /** Removes the conversation from this device, with its queued deliveries and attachments. */
    fun deleteThread(threadID: String) = launchGuarded {
        var removed = emptyList<AttachmentRef>()
        mutate {
            val thread = disk.thread(threadID)
            removed = thread.messages.mapNotNull { it.attachment } +
                disk.transfers.values.filter { it.thread == threadID }.mapNotNull { it.message.attachment }
            disk.copy(
                threads = disk.threads.filterNot { it.id == threadID },
                outgoing = disk.outgoing.filterNot { it.thread == threadID },
                transfers = disk.transfers.filterValues { it.thread != threadID },
            )
        }
        removed.forEach(attachmentVault::remove)
    }

    /** Notes and new groups return their id at once; the thread appears in state when committed. */
    fun openNotes(): String {
        launchGuarded {
            mutate {
                if (disk.threads.any { it.id == DeviceThread.DEVICE_NOTES_ID }) disk
                else disk.copy(threads = disk.threads + DorberiaThread(
                    id = DeviceThread.DEVICE_NOTES_ID,
                    title = context.getString(R.string.notes_to_self),
                    localOnly = true,
                ))
            }
        }
        return DeviceThread.DEVICE_NOTES_ID
    }

    /** Creates a group of this device's account and the given contacts and sends it to each member. */
    fun createGroup(title: String, members: Set<String>): String {
        val id = uid()
        launchGuarded {
            mutate {
                checkPacket(isPrimary() && members.all { directThread(it) != null })
                val own = ownID()
                val group = DorberiaGroup.fromJson(DorberiaGroup(id, own, title.trim(), listOf(own) + members.sorted()).toJson())
                val cards = JSONArray(group.members.mapNotNull { disk.peers[it]?.toJson() ?: if (it == own) local?.toJson() else null })
                disk.copy(threads = disk.threads + DorberiaThread(id = id, title = group.title, group = group))
                    .queue(group.members, id) { json("kind" to "group", "id" to uid(), "group" to group.toJson(), "cards" to cards) }
            }
        }
        return id
    }

    // Messages

    private fun outgoingMessage(thread: DorberiaThread, id: String, text: String): DorberiaMessage =
        DorberiaMessage(
            id = id,
            text = text,
            outgoing = true,
            status = if (recipients(thread).isEmpty()) DeliveryStatus.DELIVERED else DeliveryStatus.QUEUED,
            time = now(),
        )

    private fun ChatDisk.withOutgoing(threadID: String, message: DorberiaMessage): ChatDisk {
        val thread = thread(threadID)
        checkPacket(!thread.blocked && thread.restoredSource == null && !state.value.devices.revoked)
        return withThread(threadID) { it.copy(messages = it.messages + message) }.queueFor(thread, message.payload())
    }

    /** Sends text, optionally quoting the text it replies to. Throws, so the UI keeps the draft. */
    suspend fun sendMessage(threadID: String, text: String, reply: String? = null) = mutate {
        val body = normalizeText(text)
        checkPacket(body.isNotEmpty() && body.toByteArray().size <= 16384 && (reply == null || reply.toByteArray().size <= 4096))
        disk.withOutgoing(threadID, outgoingMessage(disk.thread(threadID), uid(), body).copy(reply = reply))
    }

    suspend fun sendSticker(threadID: String, sticker: DorberiaSticker) = mutate {
        disk.withOutgoing(threadID, outgoingMessage(disk.thread(threadID), uid(), "").copy(sticker = sticker))
    }

    /** A message with an attachment, and its deliveries. Lock held; returns the next disk. */
    internal fun withAttachment(threadID: String, text: String?, ref: AttachmentRef, voiceDuration: Int?): ChatDisk {
        ref.validate()
        checkPacket(text.orEmpty().toByteArray().size <= 16384)
        val message = outgoingMessage(disk.thread(threadID), uid(), text.orEmpty())
            .copy(attachment = ref, voiceDuration = voiceDuration)
        return disk.withOutgoing(threadID, message)
    }

    suspend fun importAttachment(uri: Uri): AttachmentRef = withContext(Dispatchers.IO) { attachmentVault.importUri(uri) }

    /** An empty caption is sent as no caption. */
    suspend fun sendAttachment(threadID: String, caption: String?, ref: AttachmentRef) = mutate {
        withAttachment(threadID, caption?.let(::normalizeText)?.takeIf { it.isNotEmpty() }, ref, null)
    }

    suspend fun exportAttachment(ref: AttachmentRef, uri: Uri) = withContext(Dispatchers.IO) { attachmentVault.exportUri(ref, uri) }

    /** Only this device's own messages can be edited. */
    fun editMessage(threadID: String, messageID: String, text: String) = launchGuarded {
        mutate {
            val body = normalizeText(text)
            val thread = disk.thread(threadID)
            val message = thread.messages.firstOrNull { it.id == messageID && it.outgoing } ?: throw RejectedPacket()
            checkPacket(body.isNotEmpty() && body.toByteArray().size <= 16384 && message.sticker == null)
            if (body == message.text) disk
            else disk.withThread(threadID) { current ->
                current.copy(messages = current.messages.map { if (it.id == messageID) it.copy(text = body, edited = true) else it })
            }.queueFor(thread, json("kind" to "edit", "id" to messageID, "text" to body))
        }
    }

    /** Sets or, with null, clears this device's reaction to a message. */
    fun react(threadID: String, messageID: String, reaction: String?) = launchGuarded {
        mutate {
            checkPacket(reaction == null || reaction.isNotBlank() && reaction.toByteArray().size <= 32)
            val thread = disk.thread(threadID)
            checkPacket(thread.messages.any { it.id == messageID })
            disk.withThread(threadID) { current ->
                current.copy(messages = current.messages.map { if (it.id == messageID) it.copy(reaction = reaction) else it })
            }.queueFor(thread, json("kind" to "reaction", "id" to messageID, "reaction" to reaction))
        }
    }

    /** Deletes a message here; an own message is deleted for the peers too. */
    fun deleteMessage(threadID: String, messageID: String) = launchGuarded {
        var removed: AttachmentRef? = null
        mutate {
            val thread = disk.thread(threadID)
            val message = thread.messages.firstOrNull { it.id == messageID } ?: throw RejectedPacket()
            removed = message.attachment
            val next = disk.withThread(threadID) { current -> current.copy(messages = current.messages.filterNot { it.id == messageID }) }
                .let { it.copy(outgoing = it.outgoing.filterNot { delivery -> delivery.thread == threadID && delivery.payload.optString("id") == messageID }) }
            if (message.outgoing) next.queueFor(thread, json("kind" to "delete", "id" to messageID)) else next
        }
        removed?.let(attachmentVault::remove)
    }

    // Network: Tor, the delivery queue and what peers send

    /** One serial queue per peer and lane. */
    data class QueueKey(val peer: String, val lane: QueueLane)

    /** DATA and SECONDARY carry queued deliveries (SECONDARY to a contact's linked device). */
    enum class QueueLane { DATA, SECONDARY, INVITATION, PAIRING }

    class JobRequest internal constructor(
        internal val delivery: Delivery? = null,
        internal val invitation: Invitation? = null,
    )

    class PendingWake internal constructor(internal val route: String, internal val count: Int)

    /** Networking is allowed: a profile (or a waiting pairing), accepted terms, and a device not revoked. */
    internal val enabled: Boolean get() = state.value.let { (it.profile != null || it.devices.waiting) && !it.devices.revoked && it.termsAccepted }

    internal fun showTor(status: TorStatus) {
        mutableState.update { it.copy(tor = status) }
    }

    /** A network came back: wake the queue, which retries at once. */
    internal fun network() {
        nextAttempt.clear()
        work.trySend(Unit)
    }

    /** Runs Tor while the app may use the network, and stops it otherwise. */
    private suspend fun runNetwork() {
        val availability = NetworkAvailability(this)
        context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { scope.launch { availability(true) } }
            override fun onLost(network: Network) { scope.launch { availability(false) } }
        })
        combine(activity, BackgroundDelivery.changes(context), NetworkingAllowedFlow(state), TorRunCondition())
            .distinctUntilChanged()
            .collectLatest { run ->
                if (run) connect() else showTor(TorStatus.PAUSED)
            }
    }

    private suspend fun connect() {
        while (true) {
            showTor(TorStatus.STARTING)
            val tor = TorDaemon(context)
            try {
                coroutineScope {
                    // Tor's accept and output loops end only when Tor stops: stop it as soon as this scope is cancelled.
                    launch { try { awaitCancellation() } finally { tor.stop() } }
                    serve(tor, this)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                showTor(TorStatus.RETRYING)
            } finally {
                withContext(NonCancellable) {
                    mutex.withLock {
                        protocol = null
                        daemon = null
                        local = null
                        publish()
                    }
                }
            }
            delay(5_000)
        }
    }

    private suspend fun serve(tor: TorDaemon, scope: CoroutineScope) {
        val active = mutex.withLock {
            PeerProtocol(identityOrThrow(), DorberiaStoreDirectory(this), torExchange(tor))
        }
        tor.mediaReceiver = CallLinkReceiver(this)
        val onion = tor.start(scope, frameHandler(active))
        mutex.withLock {
            val profile = disk.profile ?: disk.requestedPairing?.invitation?.peer?.let { DorberiaProfile(it.name, it.avatar ?: 0) }
                ?: throw RejectedPacket()
            local = identityOrThrow().card(profile.name, onion, profile.avatar).also(active::setLocal)
            protocol = active
            daemon = tor
            publish()
        }
        showTor(TorStatus.READY)
        scope.launch { runPushManagement(this@DorberiaStore, tor) }
        val running = ConcurrentHashMap.newKeySet<QueueKey>()
        while (true) {
            if (!tor.isReady()) throw IOException("Tor stopped")
            val jobs = mutex.withLock { jobs() }
            for ((key, request) in jobs) {
                if (key in running || (nextAttempt[key] ?: 0) > now()) continue
                running += key
                scope.launch {
                    try {
                        runQueueJob(this@DorberiaStore, tor, active, request, key, nextAttempt, scope)
                    } finally {
                        running -= key
                        work.trySend(Unit)
                    }
                }
            }
            withTimeoutOrNull(1_000) { work.receive() }
        }
    }

    /** The first job of each queue. Lock held. */
    private fun jobs(): Map<QueueKey, JobRequest> {
        val jobs = LinkedHashMap<QueueKey, JobRequest>()
        for (invitation in disk.pending) {
            if (invitation.expires > now()) jobs.putIfAbsent(QueueKey(invitation.peer.id, QueueLane.INVITATION), JobRequest(invitation = invitation))
        }
        disk.requestedPairing?.takeIf { !it.sent && it.invitation.expires > now() }?.let {
            jobs[QueueKey(it.invitation.peer.id, QueueLane.PAIRING)] = JobRequest(invitation = it.invitation)
        }
        for (delivery in disk.outgoing) {
            val lane = when {
                delivery.endpoint != null -> QueueLane.SECONDARY
                delivery.peer in disk.peers -> QueueLane.DATA
                else -> QueueLane.PAIRING
            }
            val key = QueueKey(delivery.endpoint ?: delivery.peer, lane)
            jobs.putIfAbsent(key, JobRequest(delivery = delivery))
        }
        return jobs
    }

    /** The card a delivery goes to: the contact, the linked device it names, or an own device. Lock held. */
    private fun recipient(delivery: Delivery): PeerCard? = delivery.endpoint
        ?.let { endpoint -> disk.peerRosters[delivery.peer]?.secondary?.takeIf { it.id == endpoint } }
        ?: (disk.peers[delivery.peer] ?: ownDevice(delivery.peer)).takeIf { delivery.endpoint == null }

    /** Runs one job; OnionUnreachable goes up to the wake path, any other failure backs off. */
    internal suspend fun perform(protocol: PeerProtocol, request: JobRequest) {
        request.invitation?.let { invitation ->
            val pairing = mutex.withLock { disk.requestedPairing?.invitation?.token?.contentEquals(invitation.token) == true }
            return if (pairing) sendPairing(protocol, invitation) else performInvitation(protocol, invitation)
        }
        val delivery = request.delivery ?: return
        val peer = mutex.withLock { recipient(delivery) }
        if (peer == null) {
            mutex.withLock { commit(disk.copy(outgoing = disk.outgoing.filterNot { it.id == delivery.id })) }
            return
        }
        val expires = delivery.expiresAt?.let { System.nanoTime() + (it - now()) * 1_000_000_000L }
        try {
            protocol.send(peer, stepBytes(delivery), expiresAtNanos = expires) {
                mutex.withLock { disk.outgoing.any { it.id == delivery.id } && recipient(delivery)?.matches(peer) == true && peer.id !in disk.blocked }
            }
        } catch (declined: PeerDeclined) {
            // The peer refused it for good: it leaves the queue, the message stays undelivered.
            mutex.withLock { commit(disk.copy(outgoing = disk.outgoing.filterNot { it.id == delivery.id })) }
            return
        }
        mutex.withLock { commit(sentStep(delivery)) }
    }

    /** Hands the inviter its token; once accepted, the inviter is a contact with a conversation. */
    private suspend fun performInvitation(protocol: PeerProtocol, invitation: Invitation) {
        protocol.send(invitation.peer, ByteArray(0), invitation = invitation.token) {
            mutex.withLock { disk.pending.any { it.peer.id == invitation.peer.id && it.token.contentEquals(invitation.token) } }
        }
        mutex.withLock {
            commit(addContact(disk.copy(pending = disk.pending.filterNot { it.peer.id == invitation.peer.id }), invitation.peer))
        }
    }

    /** The contact and a direct conversation with it. Lock held. */
    private fun addContact(source: ChatDisk, peer: PeerCard): ChatDisk = source.copy(
        peers = source.peers + (peer.id to peer),
        threads = if (source.threads.any { it.id == peer.id }) source.threads
        else source.threads + DorberiaThread(id = peer.id, title = peer.name, avatar = peer.avatar, supportsActivity = true),
    )

    /** Creates a one-time invitation link for the onion this device serves. */
    suspend fun createInvitation(): String = mutex.withLock {
        checkPacket(state.value.termsAccepted && isPrimary() && disk.profile != null)
        val card = local ?: throw RejectedPacket()
        val token = randomBytes(32)
        val expires = now() + INVITATION_LIFETIME
        val issued = disk.invitations.filterValues { it > now() }
        checkPacket(issued.size < 20)
        commit(disk.copy(invitations = issued + (token.b64() to expires)))
        Invitation(card, token, expires).link(identityOrThrow().signing)
    }

    /** Withdraws every invitation that nobody has used yet. */
    fun cancelInvitation() = launchGuarded { mutate { disk.copy(invitations = emptyMap()) } }

    suspend fun acceptInvitation(input: String) = withContext(Dispatchers.IO) {
        InvitationAcceptance(input, this@DorberiaStore).invoke(this)
        work.trySend(Unit)
    }

    /** Whether a peer may open a delivery, with an invitation or pairing token or as a known device. Lock held. */
    internal fun authorized(peer: PeerCard, token: ByteArray?): Boolean {
        if (!state.value.termsAccepted || identity == null || state.value.devices.revoked || peer.id in disk.blocked) return false
        if (token != null) {
            val key = token.b64()
            disk.consumed[key]?.let { return it.peer == peer.id && it.expires > now() }
            if ((disk.invitations[key] ?: 0) > now()) return isPrimary() && disk.peers[peer.id]?.matches(peer) != false
            return disk.issuedPairing?.matches(token, now()) == true && disk.issuedPairing?.candidate.let { it == null || it.matches(peer) }
        }
        return logicalPeer(peer) != null ||
            disk.ownRoster?.let { roster -> listOfNotNull(roster.primary, roster.secondary).any { it.matches(peer) } } == true ||
            disk.requestedPairing?.invitation?.peer?.matches(peer) == true
    }

    /** The contact a device card belongs to: the contact itself or its linked device. Lock held. */
    internal fun logicalPeer(peer: PeerCard): PeerCard? =
        disk.peers[peer.id]?.takeIf { it.matches(peer) }
            ?: disk.peerRosters.values.firstOrNull { it.secondary?.matches(peer) == true }?.primary

    /** A peer opened with a token: a contact invitation makes it a contact. Locks itself. */
    internal suspend fun admitInvitation(peer: PeerCard, token: ByteArray): Boolean = mutex.withLock {
        if (!authorized(peer, token)) return@withLock false
        val key = token.b64()
        val expires = disk.invitations[key] ?: disk.consumed[key]?.expires
        if (expires == null) return@withLock admitPairing(peer, token)
        commit(addContact(disk, peer).copy(
            invitations = disk.invitations - key,
            consumed = disk.consumed.filterValues { it.expires > now() } + (key to Consumed(peer.id, expires)),
        ))
        true
    }

    /** A device pairing token: the scanning device becomes the candidate. Lock held. */
    private fun admitPairing(peer: PeerCard, token: ByteArray): Boolean {
        val issued = disk.issuedPairing?.takeIf { it.matches(token, now()) } ?: return false
        commit(disk.copy(issuedPairing = issued.copy(candidate = peer)))
        return true
    }

    /** What an authorized peer sent. Lock held; the results go out through the queue. */
    internal suspend fun receiveAuthenticated(peer: PeerCard, json: JSONObject): Boolean {
        if (fromOwnDevice(peer)) return receiveDevice(peer, json)
        val contact = logicalPeer(peer) ?: return false
        val kind = json.getString("kind")
        val group = if (kind == "group") null else json.optStringOrNull("group")
        if (group == null && memberOnly(contact.id)) return false
        val threadID = group ?: contact.id
        val next = when (kind) {
            "message" -> receiveMessage(contact, threadID, group, json)
            "group" -> receiveGroup(contact, json)
            "resend" -> resendFile(peer, contact, threadID, json)
            "edit", "reaction", "delete" -> receiveChange(contact, threadID, json)
            "profile" -> receiveProfile(contact, json)
            "read" -> if (!disk.shareReadReceipts) disk else disk.withThread(threadID) { thread ->
                val ids = json.strings("ids").toSet()
                thread.copy(messages = thread.messages.map { if (it.outgoing && it.id in ids) it.copy(readByPeer = true) else it })
            }
            "typing" -> {
                if (disk.shareTyping && activity.value && directThread(threadID) != null) showTyping(threadID)
                return true
            }
            else -> return false
        }
        if (next != disk) commit(next)
        return true
    }

    private fun receiveMessage(contact: PeerCard, threadID: String, group: String?, json: JSONObject): ChatDisk {
        val id = uuid(json.getString("id"))
        val seen = "${contact.id}/$id"
        // The other own device may have mirrored it already (with its file: chunks still coming are dropped), or deleted it.
        if (seen in disk.seen || disk.isLinkedDeletion(threadID, id) || disk.threads.any { it.id == threadID && it.messages.any { m -> m.id == id } }) return dropTransfer(seen)
        val base = if (group == null) addContact(disk, contact) else disk
        val thread = base.thread(threadID)
        checkPacket(!thread.blocked && (group == null || contact.id in thread.members))
        val message = DorberiaMessage(
            id = id,
            text = json.getString("text"),
            outgoing = false,
            status = DeliveryStatus.RECEIVED,
            time = json.getLong("time"),
            sender = if (group != null) contact.id else null,
            reply = json.optStringOrNull("reply"),
            sticker = json.optStringOrNull("sticker")?.let(DorberiaSticker::fromWire),
            voiceDuration = json.optIntOrNull("voiceDuration"),
            unreadForReceipt = true,
        )
        checkPacket(message.text.toByteArray().size <= 16384 && (message.reply?.toByteArray()?.size ?: 0) <= 4096)
        // A message with a file shows once all its chunks are in and match its hash.
        val (next, shown) = json.optJSONObject("file")
            ?.let { receiveChunk(base, contact, seen, threadID, group, message, AttachmentRef.fromJson(it), json) } ?: (base to message)
        if (shown == null) return next
        return next.withThread(threadID) {
            it.copy(messages = it.messages + shown, unreadCount = it.unreadCount + 1)
        }.copy(seen = (disk.seen + seen).takeLast(SEEN_LIMIT))
    }

    /** An edit, reaction or deletion of a message, accepted only from its sender (a reaction on any message). */
    private fun receiveChange(contact: PeerCard, threadID: String, json: JSONObject): ChatDisk {
        val id = uuid(json.getString("id"))
        val kind = json.getString("kind")
        val thread = disk.thread(threadID)
        // A file still on its way when its sender deletes it is dropped.
        val target = thread.messages.firstOrNull { it.id == id } ?: return if (kind == "delete") dropTransfer("${contact.id}/$id") else disk
        val own = !target.outgoing && (target.sender == null || target.sender == contact.id)
        checkPacket(kind == "reaction" || own)
        return disk.withThread(threadID) { current ->
            current.copy(messages = when (kind) {
                "delete" -> current.messages.filterNot { it.id == id }
                "edit" -> current.messages.map { if (it.id == id) it.copy(text = json.getString("text").also { text -> checkPacket(text.toByteArray().size <= 16384) }, edited = true) else it }
                else -> current.messages.map { if (it.id == id) it.copy(reaction = json.optStringOrNull("reaction")?.also { r -> checkPacket(r.toByteArray().size <= 32) }) else it }
            })
        }
    }

    /** A contact's new name and avatar. */
    private fun receiveProfile(contact: PeerCard, json: JSONObject): ChatDisk {
        val name = json.getString("name")
        val avatar = json.getInt("avatar")
        validateProfile(name, avatar)
        val card = contact.copy(name = name, avatar = avatar)
        val next = disk.copy(
            peers = disk.peers + (card.id to card),
            threads = disk.threads.map { if (it.id == card.id) it.copy(title = name, avatar = avatar) else it },
        )
        // A primary announces its linked device with its profile.
        return json.optJSONObject("deviceRoster")?.let { acceptPeerRoster(next, DeviceRoster.open(Signed.fromJson(it), contact), ownID(), deviceID()) } ?: next
    }

    private fun showTyping(threadID: String) {
        mutableState.update { it.copy(typingContacts = it.typingContacts + threadID) }
        typingTimers.put(threadID, scope.launch {
            delay(TYPING_MILLIS)
            mutableState.update { it.copy(typingContacts = it.typingContacts - threadID) }
        })?.cancel()
    }

    /** Tells the contact of a direct thread that this user is typing; never queued. */
    fun sendTyping(threadID: String) {
        val active = protocol ?: return
        scope.launch {
            runCatching {
                val peer = mutex.withLock { disk.peers[threadID] } ?: return@runCatching
                if (!noteTyping(active, threadID)) return@runCatching
                active.send(peer, json("kind" to "typing").toBytes(), fastOpen = true,
                    expiresAtNanos = System.nanoTime() + TYPING_MILLIS * 1_000_000L) { noteTyping(active, threadID) }
            }
        }
    }
    // Linked devices, as the screens call them

    /** The primary issues a pairing token; its QR is [LinkedDeviceStatus.ticket]. */
    suspend fun createDevicePairing(): Unit = mutex.withLock {
        checkPacket(state.value.termsAccepted && isPrimary() && disk.profile != null && local != null && disk.ownRoster?.secondary == null)
        commit(disk.copy(issuedPairing = IssuedPairing(randomBytes(32), now() + DeviceInvitation.LIFETIME)))
    }

    /** Once the codes match, the primary signs the roster, enrols the secondary, tells its contacts and stages the history. */
    fun confirmDevicePairing(code: String) = launchGuarded {
        mutate {
            val issued = disk.issuedPairing?.takeIf { it.expires > now() } ?: throw RejectedPacket()
            val candidate = issued.candidate ?: throw RejectedPacket()
            val own = local ?: throw RejectedPacket()
            checkPacket(isPrimary() && disk.ownRoster?.secondary == null && code == DeviceInvitation.verification(issued.token, own, candidate))
            val roster = DeviceRoster.sign(own, candidate, (disk.ownRoster?.revision ?: 0) + 1, identityOrThrow().signing)
            disk.copy(issuedPairing = null, ownRoster = roster, deviceReady = false).stageHistory()
                .queue(contacts() + candidate.id, null) { rosterPacket(roster) }
        }
    }

    /** Drops this device's side of a pairing not yet confirmed. */
    fun cancelDevicePairing() = launchGuarded { mutate { disk.copy(issuedPairing = null, requestedPairing = null) } }

    /** The primary drops its secondary from the roster and tells it and the contacts; the secondary becomes read only. */
    fun unlinkDevice() = launchGuarded {
        mutate {
            val roster = disk.ownRoster ?: throw RejectedPacket()
            val secondary = roster.secondary ?: throw RejectedPacket()
            checkPacket(isPrimary())
            val next = DeviceRoster.sign(roster.primary, null, roster.revision + 1, identityOrThrow().signing)
            disk.copy(ownRoster = next, revokedDevice = secondary, deviceHistory = emptyList(), deviceReady = false,
                outgoing = disk.outgoing.filterNot { it.peer == secondary.id })
                .queue(contacts() + secondary.id, null) { rosterPacket(next) }
        }
    }


    // Calls

    internal fun setCallSignalReceiver(receiver: suspend (PeerCard, CallSignal) -> Boolean) {
        callSignalReceiver = receiver
    }

    internal fun setCallLinkReceiver(receiver: suspend (CallOpening, TorMediaStream) -> Boolean) {
        incomingCallLinks = receiver
    }

    /** The contact of a direct thread that may be called. */
    internal suspend fun callContact(threadID: String): PeerCard? = mutex.withLock {
        disk.peers[threadID]?.takeIf { directThread(threadID) != null && canSignal(it) }
    }

    /** Lock held. */
    internal fun canSignal(peer: PeerCard): Boolean =
        state.value.termsAccepted && identity != null && !state.value.devices.revoked &&
            peer.id !in disk.blocked && directThread(peer.id) != null && disk.peers[peer.id]?.matches(peer) == true

    /** This device's call key: its id decoded, as the peer derives it from the card id. */
    internal fun callIdentity(): ByteArray? = identity?.signing?.generatePublicKey()?.encoded?.hash()

    internal suspend fun sendCallSignal(peerID: String, signal: CallSignal) = deliverCallSignal(signal, peerID)

    internal suspend fun receiveCallSignal(peer: PeerCard, json: JSONObject): Boolean {
        val signal = CallSignal.fromJson(json.getJSONObject("call"))
        if (!mutex.withLock { canSignal(peer) }) return false
        return callSignalReceiver?.invoke(peer, signal) ?: false
    }

    /** Dials the contact's onion for one call channel. */
    internal suspend fun openCallLink(peerID: String, wire: CallWire): AuthenticatedCallLink {
        val (peer, transport) = mutex.withLock {
            (disk.peers[peerID]?.takeIf(::canSignal) ?: throw RejectedPacket()) to (daemon ?: throw RejectedPacket())
        }
        return AuthenticatedCallLink.dial(peer.onion, transport, wire)
    }

    // Push alerts

    internal suspend fun managePush(daemon: TorDaemon) = runPush(daemon)

    /** Marks the peer's queued messages that no alert announced yet; their count goes in one alert. Lock held. */
    internal fun claimWake(peer: String): PendingWake? {
        val route = disk.push.learned[peer] ?: return null
        val fresh = disk.outgoing.filter { (it.endpoint ?: it.peer) == peer && !it.alerted && it.payload.optString("kind") == "message" }.map { it.id }.toSet()
        if (fresh.isEmpty()) return null
        commit(disk.copy(outgoing = disk.outgoing.map { if (it.id in fresh) it.copy(alerted = true) else it }))
        return PendingWake(route, fresh.size.coerceAtMost(99))
    }

    internal suspend fun sendWake(daemon: TorDaemon, peer: String, wake: PendingWake) {
        alertPeer(daemon, peer, wake.route, AlertKind.MESSAGE, wake.count, null)
    }

    /** Alerts the route until the broker takes the alert or forgets the route, while allowed (checked with the lock held). */
    internal suspend fun notifyPeer(daemon: TorDaemon, threadID: String, route: String, kind: AlertKind, collapse: String, allowed: suspend () -> Boolean) {
        while (mutex.withLock { allowed() }) {
            val reply = try { alertPeer(daemon, threadID, route, kind, null, collapse) } catch (_: IOException) { null }
            if (reply?.settled() == true) return
            delay(3_000)
        }
    }

    // Drive backup

    /** Every thread as the archive takes it: at most the 5,000 latest messages each, the most an archive restores. */
    internal suspend fun backupHistory(): List<DorberiaThread> = mutex.withLock {
        disk.threads.map { it.copy(messages = it.messages.takeLast(5_000)) }
    }

    /**
     * Adds the archive's threads as read-only archives, their messages pointing at the staged attachments. Each gets an
     * id of its own (from the archive's name), so it never meets a live conversation, and restoring the same archive
     * again replaces the earlier copy. Returns the count of threads and the staged attachments they keep.
     */
    internal suspend fun restoreHistory(backup: DriveBackupArchive.Staged, name: String): Pair<Int, Set<String>> {
        val restored = backup.threads.map { thread ->
            thread.copy(
                id = "$name/${thread.id}".toByteArray().hash().b64(), localOnly = true, restoredSource = name,
                messages = thread.messages.map { it.copy(attachment = it.attachment?.let { ref -> backup.files.getValue(ref.id) }) },
            )
        }
        val ids = restored.map { it.id }.toSet()
        var replaced = emptyList<AttachmentRef>()
        mutex.withLock {
            replaced = disk.threads.filter { it.id in ids }.flatMap { it.messages.mapNotNull { message -> message.attachment } }
            commit(disk.copy(threads = disk.threads.filterNot { it.id in ids } + restored))
        }
        replaced.forEach(attachmentVault::remove)
        return restored.size to restored.flatMap { it.messages.mapNotNull { message -> message.attachment?.id } }.toSet()
    }

    companion object {
        private const val INVITATION_LIFETIME = 24 * 3600L
        private const val SEEN_LIMIT = 4096
        private const val TYPING_MILLIS = 6_000L
        @Volatile private var instance: DorberiaStore? = null

        /** The store of this application; a new application (as each Robolectric test makes) gets its own. */
        fun get(context: Context): DorberiaStore = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext }
                ?: DorberiaStore(context.applicationContext).also { instance = it }
        }
    }
}

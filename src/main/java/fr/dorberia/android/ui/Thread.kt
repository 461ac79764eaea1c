package fr.dorberia.android.ui

import android.content.ActivityNotFoundException
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.dorberia.android.R
import fr.dorberia.android.core.AttachmentRef
import fr.dorberia.android.core.AttachmentVault
import fr.dorberia.android.core.DeliveryStatus
import fr.dorberia.android.core.DorberiaMessage
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DorberiaThread
import fr.dorberia.android.core.TorStatus
import fr.dorberia.android.core.VoiceRecordingState
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private val reactions = listOf("👍", "❤️", "😂", "😮", "😢")

/** One conversation: its messages, newest at the bottom, and the composer. [secondary] makes it read only. */
@Composable
fun ThreadScreen(
    thread: DorberiaThread,
    store: DorberiaStore,
    snackbar: SnackbarHostState,
    voice: VoiceSession,
    tor: TorStatus,
    peerTyping: Boolean,
    names: Map<String, String>,
    secondary: Boolean,
    close: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tap = haptic()
    val motion = threadMotionAllowed()
    val canWrite = !secondary && !thread.blocked && thread.restoredSource == null
    // The composer's modes: a quote, an edited message id or an attachment, one at a time.
    val draft = rememberSaveable(thread.id) { mutableStateOf("") }
    val quote = remember(thread.id) { mutableStateOf<String?>(null) }
    val editing = remember(thread.id) { mutableStateOf<String?>(null) }
    val attachmentUri = remember(thread.id) { mutableStateOf<Uri?>(null) }
    val attachmentMenu = remember(thread.id) { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf<AttachmentRef?>(null) }
    val playing = remember { mutableStateOf<AttachmentRef?>(null) }
    val reactTo = remember { mutableStateOf<DorberiaMessage?>(null) }
    var stickers by remember { mutableStateOf(false) }
    var discardVoice by remember { mutableStateOf(false) }
    var sent by remember { mutableIntStateOf(0) }
    var typedAt by remember { mutableLongStateOf(0L) }
    val focusRequester = remember { FocusRequester() }
    val fileError = stringResource(R.string.file_error)
    val savedText = stringResource(R.string.file_saved)
    val failure = stringResource(R.string.something_wrong)
    val microphone = stringResource(R.string.microphone_required)
    val playbackError = stringResource(R.string.playback_error)
    val saveDocument = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val ref = saving.value
        val uri = result.data?.data
        saving.value = null
        if (ref != null && uri != null) scope.launch { saveDocumentAttachment(store, ref, uri, snackbar, savedText, fileError) }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            attachmentUri.value = uri
            quote.value = null
            editing.value = null
        }
    }
    val formatter = remember { DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()) }
    // Reversed for a bottom-anchored list: index 0 is the newest message.
    val messages = thread.messages.asReversed()
    val row = ThreadMessageItem(
        messages, stringResource(R.string.message), thread, names, formatter, store, saving, tap, saveDocument, scope,
        snackbar, fileError, playing, context, stringResource(R.string.copied), quote, editing, attachmentUri,
        attachmentMenu, voice, focusRequester, draft, reactTo, motion, canWrite,
    )
    val startVoice = rememberVoicePermission({ voice.start(thread.id) }) {
        scope.launch { showMicrophonePermissionSnackbar(snackbar, microphone) }
    }
    val audioCall = rememberVoicePermission({ voice.beforeCall { store.calls.start(thread.id) } }) {
        scope.launch { showStartCallPermissionSnackbar(snackbar, microphone) }
    }
    val videoCall = rememberVoicePermission({ voice.beforeCall { store.calls.start(thread.id, video = true) } }) {
        scope.launch { showStartVideoCallPermissionSnackbar(snackbar, microphone) }
    }
    VoicePauseWhenLeaving(voice, thread.id, !canWrite)
    LaunchedEffect(playing.value) {
        val ref = playing.value ?: return@LaunchedEffect
        try {
            playVoice(ref, store.attachmentVault)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            snackbar.showSnackbar(playbackError)
        } finally {
            if (playing.value == ref) playing.value = null
        }
    }

    val clean = normalizedMessage(draft.value)
    val tooLong = clean.toByteArray().size > 16384
    fun send() {
        tap()
        val uri = attachmentUri.value
        val target = editing.value
        when {
            uri != null -> {
                importing.value = true
                scope.launch { importAttachmentTask(store, uri, thread, clean, snackbar, fileError, attachmentUri, draft, importing) }
            }
            target != null -> {
                store.editMessage(thread.id, target, clean)
                editing.value = null
                draft.value = ""
            }
            // The draft and quote stay in place when sending fails.
            else -> scope.launch {
                try {
                    store.sendMessage(thread.id, clean, quote.value)
                    draft.value = ""
                    quote.value = null
                    sent++
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    snackbar.showSnackbar(failure)
                }
            }
        }
    }

    Box(Modifier.fillMaxSize().imePadding()) {
        Column(Modifier.fillMaxSize()) {
            PageHeader(threadTitle(thread), close) {
                // Only a direct contact can be called, and only through a ready Tor.
                if (!thread.isGroup && !thread.localOnly) {
                    val online = canWrite && tor == TorStatus.READY
                    AudioCallButton({ tap(); audioCall() }, online && store.calls.isSupported)
                    VideoCallButton({ tap(); videoCall() }, online && store.calls.isVideoSupported)
                }
            }
            if (peerTyping) Text(stringResource(R.string.contact_is_typing), Modifier.padding(horizontal = 18.dp), color = muted)
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(12.dp),
            ) {
                if (messages.isEmpty()) item { Text(stringResource(R.string.empty_thread), color = muted) }
                items(
                    messages.size,
                    key = ThreadItemKeyFunction({ (it as DorberiaMessage).id }, messages),
                    contentType = ThreadItemContentTypeFunction(ThreadItemNoContentType, messages),
                ) { row(this, it) }
            }
            when {
                thread.restoredSource != null -> Banner(R.string.read_only_archive)
                thread.blocked -> Banner(R.string.blocked_contact)
            }
            if (canWrite) {
                quote.value?.let { ComposerMode(it, R.string.cancel_reply) { quote.value = null } }
                editing.value?.let { ComposerMode(stringResource(R.string.edit), R.string.cancel_edit) { editing.value = null; draft.value = "" } }
                attachmentUri.value?.let { ComposerMode(stringResource(R.string.file_ready), R.string.remove_attachment) { attachmentUri.value = null } }
                AttachmentMenu(attachmentMenu.value, { attachmentMenu.value = false }) { option ->
                    attachmentMenu.value = false
                    val types = when (option) {
                        AttachmentOption.MEDIA -> arrayOf("image/*", "video/*")
                        AttachmentOption.FILE -> arrayOf("*/*")
                        AttachmentOption.GIF -> arrayOf("image/gif")
                        AttachmentOption.STICKER -> null
                    }
                    if (types == null) stickers = true
                    else try {
                        pick.launch(types)
                    } catch (_: ActivityNotFoundException) {
                        scope.launch { showFileError(snackbar, fileError) }
                    }
                }
                val ownsVoice = voice.belongsTo(thread.id)
                VoiceDraft(
                    state = if (ownsVoice) voice.status else VoiceRecordingState.Idle,
                    busy = voice.busy,
                    canSend = canWrite,
                    recorderPause = { voice.pause() },
                    recorderResume = startVoice,
                    recorderCancel = { discardVoice = true },
                    recorderSend = voice::send,
                )
                Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
                    AttachmentMenuButton(attachmentMenu.value, editing.value == null && !importing.value) {
                        tap()
                        attachmentMenu.value = !attachmentMenu.value
                    }
                    OutlinedTextField(
                        draft.value,
                        { text ->
                            draft.value = text
                            // The peer shows typing for a few seconds, so a few seconds apart is enough.
                            val now = SystemClock.elapsedRealtime()
                            if (text.isNotBlank() && now - typedAt > 4_000) {
                                typedAt = now
                                store.sendTyping(thread.id)
                            }
                        },
                        Modifier.weight(1f).focusRequester(focusRequester),
                        placeholder = { Text(stringResource(R.string.message)) },
                        isError = tooLong,
                        supportingText = if (tooLong) ({ Text(stringResource(R.string.too_long)) }) else null,
                        shape = card, maxLines = 5,
                    )
                    // The microphone stands in for send while there is nothing to send.
                    if (clean.isEmpty() && attachmentUri.value == null && editing.value == null) {
                        VoiceMicButton(startVoice, enabled = !ownsVoice)
                    } else {
                        IconButton(onClick = { send() }, enabled = !tooLong && !importing.value && (clean.isNotEmpty() || attachmentUri.value != null)) {
                            Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send), tint = amber)
                        }
                    }
                }
            }
        }
        if (motion && sent > 0) SentEnvelope("$sent", Modifier.align(Alignment.BottomEnd).padding(bottom = 64.dp)) { sent = 0 }
    }

    if (stickers) StickerSheet({ sticker ->
        stickers = false
        scope.launch {
            try {
                store.sendSticker(thread.id, sticker)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                snackbar.showSnackbar(failure)
            }
        }
    }) { stickers = false }
    if (discardVoice) VoiceDiscardConfirmation({ discardVoice = false; voice.cancel() }) { discardVoice = false }
    reactTo.value?.let { target ->
        val done = { reaction: String? -> reactTo.value = null; store.react(thread.id, target.id, reaction) }
        AlertDialog(
            onDismissRequest = { reactTo.value = null },
            confirmButton = { if (target.reaction != null) TextButton({ done(null) }) { Text(stringResource(R.string.remove_reaction)) } },
            dismissButton = { TextButton({ reactTo.value = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.reaction)) },
            text = { Row { reactions.forEach { TextButton({ done(it) }) { Text(it, fontSize = 24.sp) } } } },
        )
    }
}

@Composable
private fun Banner(text: Int) {
    Text(stringResource(text), Modifier.fillMaxWidth().padding(14.dp), color = muted)
}

/** The composer's current mode, with the button that leaves it. */
@Composable
private fun ComposerMode(text: String, cancel: Int, leave: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        TextButton(onClick = leave) { Text(stringResource(cancel)) }
    }
}

/** Plays a voice note to its end; cancelling stops it. */
private suspend fun playVoice(ref: AttachmentRef, vault: AttachmentVault) {
    val player = MediaPlayer()
    try {
        suspendCancellableCoroutine { done ->
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener { done.resume(Unit) }
            player.setOnErrorListener { _, _, _ -> done.resumeWithException(IOException("playback")); true }
            player.setDataSource(AttachmentMediaSource(ref, vault))
            player.prepareAsync()
        }
    } finally {
        player.release()
    }
}

/** One message; a long press opens its actions, and an image opens full screen. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: DorberiaMessage,
    isGroup: Boolean,
    localOnly: Boolean,
    peerNames: Map<String, String>,
    formatter: DateTimeFormatter,
    vault: AttachmentVault,
    onSaveAttachment: (AttachmentRef) -> Unit,
    voicePlaybackToggle: (AttachmentRef) -> Unit,
    onMessageCopy: () -> Unit,
    onMessageReply: (() -> Unit)?,
    onMessageEdit: (() -> Unit)?,
    onMessageReact: (() -> Unit)?,
    onMessageDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var menu by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf(false) }
    val ref = message.attachment
    Column(modifier.fillMaxWidth(), horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start) {
        Surface(
            Modifier.widthIn(max = 310.dp).combinedClickable(onClick = {}, onLongClick = { menu = true }),
            shape = card,
            color = if (message.outgoing) Color(0xFF302317) else ink,
            border = BorderStroke(1.dp, outline),
        ) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (isGroup && !message.outgoing) {
                    Text(peerNames[message.sender] ?: stringResource(R.string.group_member), color = amber, style = MaterialTheme.typography.labelMedium)
                }
                message.reply?.let { Text(it, color = muted, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
                message.sticker?.let { StickerArt(it, 120.dp) }
                when {
                    ref == null -> Unit
                    message.voiceDuration != null -> TextButton({ voicePlaybackToggle(ref) }) {
                        Icon(Icons.Default.PlayArrow, null, tint = amber)
                        Text("${stringResource(R.string.voice_message)} ${message.voiceDuration / 60}:${"%02d".format(message.voiceDuration % 60)}")
                    }
                    else -> {
                        AttachmentPreview(ref, vault) { if (ref.mimeType.startsWith("image/")) viewing = true else onSaveAttachment(ref) }
                        Text(ref.name, color = ivory, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        TextButton({ onSaveAttachment(ref) }) { Text(stringResource(R.string.save_file)) }
                    }
                }
                if (message.text.isNotBlank()) Text(message.text, color = ivory)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val details = listOfNotNull(
                        formatter.format(Instant.ofEpochSecond(message.time)),
                        stringResource(R.string.edited).takeIf { message.edited },
                        when {
                            !message.outgoing || localOnly -> null
                            message.readByPeer -> stringResource(R.string.read_by_peer)
                            message.status == DeliveryStatus.QUEUED -> stringResource(R.string.waiting_delivery)
                            else -> stringResource(R.string.delivered)
                        },
                    )
                    Text(details.joinToString(" · "), color = muted, style = MaterialTheme.typography.labelSmall)
                    message.reaction?.let { Text(it) }
                }
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            val actions = listOfNotNull(
                (R.string.copy_text to onMessageCopy).takeIf { message.text.isNotBlank() },
                onMessageReply?.let { R.string.reply to it },
                onMessageEdit?.let { R.string.edit to it },
                onMessageReact?.let { R.string.reaction to it },
                R.string.delete to onMessageDelete,
            )
            actions.forEach { (label, action) ->
                DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { menu = false; action() })
            }
        }
    }
    if (viewing && ref != null) AttachmentImageViewer(ref, vault, { onSaveAttachment(ref) }) { viewing = false }
}

package fr.dorberia.android.ui

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaProfile
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.Invitation
import fr.dorberia.android.core.TorStatus
import fr.dorberia.android.core.b64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates this account's invitation (link, QR code, shared image) once Tor is ready, or checks a
 * received one and accepts it. [openInvitation] is a link the app was opened with; it goes into the
 * field, then [consumed] is called.
 */
@Composable
fun InvitationScreen(store: DorberiaStore, tor: TorStatus, openInvitation: String?, consumed: () -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tap = haptic()
    val label = stringResource(R.string.invitation_dorberia)
    val scanText = stringResource(R.string.scan_qr)
    var created by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var createError by remember { mutableStateOf(false) }
    var shareError by remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    val waiting = remember { mutableStateOf(false) }
    val field = remember { mutableStateOf<String?>("") }
    val reviewed = remember { mutableStateOf<DorberiaProfile?>(null) }
    val reviewError = remember { mutableStateOf<Int?>(null) }
    val queuedName = remember { mutableStateOf<String?>(null) }
    val accepting = remember { mutableStateOf(false) }
    val inviter = remember { mutableStateOf<String?>(null) }
    val state by store.state.collectAsStateWithLifecycle()
    // The contact who joined with the shown invitation, once its conversation is there.
    val token = remember(created) { created?.let { runCatching { Invitation.parse(it).token.b64() }.getOrNull() } }
    val joined = token?.let { store.disk.consumed[it]?.peer }?.let { peer -> state.threads.firstOrNull { it.id == peer } }
    val qr by produceState<Bitmap?>(null, created) {
        value = created?.let { withContext(Dispatchers.Default) { invitationQrBitmap(it) } }
    }

    fun create() {
        createError = false
        // Creating needs the onion service, so it waits for Tor; the effect below resumes it.
        if (tor != TorStatus.READY) {
            waiting.value = true
            return
        }
        creating = true
        scope.launch {
            try {
                created = store.createInvitation()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                createError = true
            } finally {
                creating = false
            }
        }
    }

    // Only a valid, unexpired invitation reaches the review, which shows who sent it.
    fun verify() {
        reviewError.value = null
        queuedName.value = null
        val peer = runCatching { Invitation.parse(field.value.orEmpty()).peer }.getOrNull()
        inviter.value = peer?.id
        reviewed.value = peer?.let { DorberiaProfile(it.name, it.avatar ?: 0) }
        if (reviewed.value == null) reviewError.value = R.string.invite_invalid
    }

    LaunchedEffect(waiting.value, tor) {
        if (waiting.value && tor == TorStatus.READY) {
            waiting.value = false
            create()
        }
    }
    LaunchedEffect(openInvitation) {
        if (openInvitation != null) {
            field.value = openInvitation
            consumed()
            verify()
        }
    }
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { field.value = it; verify() }
    }

    Column(Modifier.fillMaxSize()) {
        PageHeader(stringResource(R.string.add_contact), close)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TorLabel(tor)
            SectionTitle(stringResource(R.string.invitation_mine))
            Panel {
                val link = created
                when {
                    link != null && joined != null -> {
                        Text(stringResource(R.string.invited_profile, joined.title))
                        TextButton(onClick = { tap(); create() }, enabled = !creating, content = anotherLinkLabel)
                    }
                    link != null -> {
                        Text(stringResource(R.string.invitation_guide), color = muted)
                        qr?.let {
                            Image(
                                it.asImageBitmap(), stringResource(R.string.invitation_qr),
                                Modifier.widthIn(max = 400.dp).fillMaxWidth().aspectRatio(1f),
                            )
                        }
                        Text(link, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            TextButton(onClick = { tap(); copySensitive(context, label, link) }, content = copyLinkLabel)
                            TextButton(onClick = {
                                tap()
                                shareError = runCatching {
                                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), label))
                                }.isFailure
                            }, content = shareLinkLabel)
                            val image = qr
                            TextButton(onClick = {
                                tap()
                                shareError = false
                                sharing.value = true
                                scope.launch { shareInvitationImage(context, label, { shareError = true }, image!!, sharing) }
                            }, enabled = image != null && !sharing.value, content = shareQrLabel)
                        }
                        Text(stringResource(R.string.invitation_private), color = muted)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.padding(2.dp))
                            Column {
                                Text(stringResource(R.string.invitation_wait))
                                Text(stringResource(R.string.invitation_keep_open), color = muted)
                            }
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            TextButton(onClick = { tap(); create() }, enabled = !creating, content = anotherLinkLabel)
                            TextButton(onClick = { tap(); store.cancelInvitation(); created = null }, content = cancelInvitationLabel)
                        }
                    }
                    creating || waiting.value -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.invitation_generating), color = muted)
                        TextButton(onClick = { waiting.value = false }, enabled = !creating) { Text(stringResource(R.string.cancel)) }
                    }
                    else -> {
                        Text(stringResource(R.string.invitation_guide), color = muted)
                        Button(onClick = { tap(); create() }, content = createInvitationLabel)
                    }
                }
                if (createError) Text(stringResource(R.string.invitation_create_error), color = amber)
                if (shareError) Text(stringResource(R.string.share_error), color = amber)
            }
            SectionTitle(stringResource(R.string.invitation_import))
            Panel {
                OutlinedTextField(
                    field.value.orEmpty(), { field.value = it; reviewError.value = null }, Modifier.fillMaxWidth(),
                    label = inviteFieldLabel, shape = card, singleLine = true,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = { tap(); verify() }, enabled = !field.value.isNullOrBlank(), content = verifyLinkLabel)
                    TextButton(onClick = {
                        tap()
                        scan.launch(ScanOptions().apply {
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt(scanText)
                            setOrientationLocked(true)
                            setBeepEnabled(false)
                        })
                    }) { Text(scanText) }
                }
                reviewError.value?.let { Text(stringResource(it), color = amber) }
                // Until the inviter answers, the accepted invitation only waits in the store's queue.
                queuedName.value?.let {
                    val added = state.threads.firstOrNull { thread -> thread.id == inviter.value }
                    Text(if (added == null) stringResource(R.string.request_pending) else stringResource(R.string.invited_profile, added.title), color = amber)
                }
            }
        }
    }

    reviewed.value?.let { candidate ->
        AlertDialog(
            onDismissRequest = { reviewed.value = null },
            confirmButton = {
                Button(onClick = {
                    tap()
                    accepting.value = true
                    scope.launch { acceptAndReset(store, field.value.orEmpty(), candidate, queuedName, reviewed, field, waiting, reviewError, accepting) }
                }, enabled = !accepting.value, content = acceptInvitationLabel)
            },
            dismissButton = { TextButton(onClick = { reviewed.value = null }) { Text(stringResource(R.string.cancel)) } },
            icon = { Avatar(candidate.avatar, 58.dp) },
            title = { Text(candidate.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.request_explanation))
                    reviewError.value?.let { Text(stringResource(it), color = amber) }
                }
            },
        )
    }
}

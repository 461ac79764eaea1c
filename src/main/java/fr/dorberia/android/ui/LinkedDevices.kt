/*
 * Draws the linked-devices screen and sends the user's actions to DorberiaStore. It shows exactly
 * one panel, chosen from DorberiaState's device fields in a fixed priority order. Pairing starts
 * in one of two ways: by scanning a QR code, which passes the text to requestDevicePairing, or by
 * creating a pairing, which may wait until Tor reports READY. Both paths go through runPairing,
 * which sets the local busy and error flags around a coroutine in the screen's composition scope.
 * Store state then decides the panel; the local flags only cover the time before that state
 * arrives and any failures.
 */
package fr.dorberia.android.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaState
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.TorStatus
import fr.dorberia.android.core.requestDevicePairing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LinkedDevicesScreen(store: DorberiaStore, state: DorberiaState, back: () -> Unit) {
    val devices = state.devices
    val scope = rememberCoroutineScope()
    val feedback = haptic()
    // This is read here because stringResource must be called during composition, not inside the
    // click lambda that builds ScanOptions.
    val deviceScanText = stringResource(R.string.device_scan)
    // The error flag is set only by runPairing when an action throws, and each new attempt clears
    // it.
    var error by remember { mutableStateOf(false) }
    // The busy flag is true from the start of runPairing until its coroutine ends, whether it
    // succeeds, fails or is cancelled.
    var busy by remember { mutableStateOf(false) }
    var showUnlink by remember { mutableStateOf(false) }
    // This flag is set when Create is pressed before Tor is READY; the LaunchedEffect below then
    // starts the pairing later.
    var waitingForTor by remember { mutableStateOf(false) }

    // Null contents are ignored, so only a decoded string reaches requestDevicePairing.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { content ->
            runPairing(scope, { busy = it }, { error = it }) { store.requestDevicePairing(content) }
        }
    }
    // The effect is keyed on both values so it re-runs when either one changes. Example: Create is
    // tapped while Tor is not READY, so waitingForTor becomes true and the spinner shows. When
    // state.tor becomes READY, the flag is cleared first, so a later recomposition cannot start a
    // second pairing. Then createDevicePairing runs, and busy keeps the spinner up.
    LaunchedEffect(waitingForTor, state.tor) {
        if (waitingForTor && state.tor == TorStatus.READY) {
            waitingForTor = false
            runPairing(scope, { busy = it }, { error = it }) { store.createDevicePairing() }
        }
    }

    Column(Modifier.fillMaxSize()) {
        PageHeader(stringResource(R.string.device_title), back)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The Tor status label is hidden once this device has been removed.
            if (!devices.revoked) TorLabel(state.tor)
            if (error) Text(stringResource(R.string.device_error), color = amber)
            val linkedName = devices.linkedName
            val pendingName = devices.pendingName
            val verification = devices.verification
            val ticket = devices.ticket
            // The first matching branch wins. For example, a device with both linkedName and
            // ticket set shows the linked panel, and a removed device shows only the removal
            // notice.
            when {
                devices.revoked -> Panel {
                    Text(stringResource(R.string.device_removed))
                }
                linkedName != null -> Panel {
                    Text(
                        stringResource(R.string.device_linked_name, linkedName),
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (devices.syncing) Text(stringResource(R.string.device_sync), color = muted)
                    // A secondary device can't remove the link here; only the primary gets the
                    // remove button, which opens the dialog below.
                    if (devices.isSecondary) {
                        Text(stringResource(R.string.device_contacts_on_primary), color = muted)
                    } else {
                        TextButton(onClick = { feedback(); showUnlink = true }) {
                            Text(
                                stringResource(R.string.device_remove),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
                pendingName != null -> Panel {
                    Text(
                        stringResource(R.string.device_waiting_name, pendingName),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // chunked(4) splits the value into consecutive groups of four, and
                    // joinToString puts spaces between the groups. confirmDevicePairing receives
                    // the value without this grouping.
                    verification?.let { words ->
                        Text(
                            words.chunked(4).joinToString(" "),
                            color = amber,
                            style = MaterialTheme.typography.headlineMedium,
                            fontFamily = FontFamily.Monospace
                        )
                        // Only the primary compares the words and confirms; the secondary just
                        // waits for that confirmation.
                        Text(
                            stringResource(
                                if (devices.isSecondary) R.string.device_wait_confirmation
                                else R.string.device_compare
                            ),
                            color = muted
                        )
                        if (!devices.isSecondary) {
                            Button(onClick = {
                                feedback()
                                store.confirmDevicePairing(words)
                            }) {
                                Text(stringResource(R.string.device_confirm))
                            }
                        }
                    } ?: run {
                        // While no verification value exists yet, the panel shows progress in its
                        // place.
                        CircularProgressIndicator()
                        Text(stringResource(R.string.device_connecting), color = muted)
                    }
                    TextButton(onClick = {
                        feedback()
                        store.cancelDevicePairing()
                    }) { Text(stringResource(R.string.device_cancel)) }
                }
                ticket != null -> Panel {
                    Text(stringResource(R.string.device_qr_help), color = muted)
                    DeviceQr(ticket)
                    TextButton(onClick = {
                        feedback()
                        store.cancelDevicePairing()
                    }) { Text(stringResource(R.string.device_cancel)) }
                }
                // Cancel here clears only waitingForTor; busy is cleared only by runPairing's
                // finally block.
                busy || waitingForTor -> Panel {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.device_connecting), color = muted)
                    TextButton(onClick = { waitingForTor = false }) {
                        Text(stringResource(R.string.device_cancel))
                    }
                }
                // With a profile, this device offers a pairing for another device to scan.
                state.profile != null -> Panel {
                    Text(stringResource(R.string.device_add_help), color = muted)
                    // When Tor is READY the pairing starts at once; otherwise it is deferred to
                    // the LaunchedEffect through waitingForTor.
                    Button(onClick = {
                        feedback()
                        if (state.tor == TorStatus.READY) {
                            runPairing(scope, { busy = it }, { error = it }) {
                                store.createDevicePairing()
                            }
                        } else waitingForTor = true
                    }) { Text(stringResource(R.string.device_create)) }
                }
                // Without a profile, this device joins by scanning a pairing QR code.
                else -> Panel {
                    Text(stringResource(R.string.device_scan_help), color = muted)
                    Button(onClick = {
                        feedback()
                        scan.launch(
                            ScanOptions().apply {
                                // The scanner accepts only QR codes, shows the scan prompt, keeps
                                // a fixed orientation and stays silent.
                                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                setPrompt(deviceScanText)
                                setOrientationLocked(true)
                                setBeepEnabled(false)
                            }
                        )
                    }) { Text(deviceScanText) }
                }
            }
        }
    }
    // The dialog sits outside the Column so it overlays the screen. Either button closes it, and
    // only confirm calls unlinkDevice.
    if (showUnlink) {
        AlertDialog(
            onDismissRequest = { showUnlink = false },
            confirmButton = {
                TextButton(onClick = {
                    showUnlink = false
                    feedback()
                    store.unlinkDevice()
                }) { Text(stringResource(R.string.device_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { showUnlink = false }) {
                    Text(stringResource(R.string.device_cancel))
                }
            },
            title = { Text(stringResource(R.string.device_remove)) },
            text = { Text(stringResource(R.string.device_remove_info)) }
        )
    }
}

/**
 * The flags are set synchronously, before launch, so the next frame already shows the spinner and
 * hides any old error. The action runs in the caller's scope, so leaving the composition cancels
 * it.
 */
private fun runPairing(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (Boolean) -> Unit,
    action: suspend () -> Unit
) {
    setBusy(true)
    setError(false)
    scope.launch {
        try {
            action()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine normally; without this, the catch
            // below would treat a cancelled scope as a failed pairing.
            throw cause
        } catch (_: Exception) {
            // Any other exception only sets the error flag; the cause is not kept.
            setError(true)
        } finally {
            // This runs after success, failure or cancellation, so busy never stays true.
            setBusy(false)
        }
    }
}

@Composable
private fun DeviceQr(code: String) {
    // produceState starts at null and restarts when code changes. It builds the bitmap on the
    // Default dispatcher rather than the main thread, and a failure becomes null, so no image is
    // drawn.
    val qr by produceState<Bitmap?>(null, code) {
        value = withContext(Dispatchers.Default) {
            runCatching { invitationBitmap(code) }.getOrNull()
        }
    }
    qr?.let {
        // The image is capped at 400dp wide and otherwise fills the width, and aspectRatio(1f)
        // keeps it square.
        Image(
            it.asImageBitmap(),
            contentDescription = stringResource(R.string.device_qr_description),
            modifier = Modifier
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
        )
    }
}

/*
 * Root Compose entry point that picks which screen to show from a string route key, the store's
 * collected state and the lifecycle state, and wraps everything in a dark Material theme plus a
 * provider for the UI preferences. Side effects keyed on that state start due backup copies, show
 * one snackbar per store error, route incoming invitations, mark the open thread read and open
 * threads the store has just created. The route and selected thread live in saveable state that is
 * changed only through callbacks passed down to the screens. openThread changes the selection,
 * then the route, then calls earn(0) on the preferences.
 */
package fr.dorberia.android.ui

import android.icu.text.BreakIterator
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaStore
import java.util.Locale

/**
 * The default throws, so this must only be read inside the provider that Dorberia sets up around its
 * screens.
 */
val LocalUiPreferences = staticCompositionLocalOf<UiPreferences> {
    error("Dorberia UI preferences missing")
}

/**
 * The lambda is remembered per preferences and view, and it reads preferences.haptics each time it
 * runs, so a change to that flag applies without the lambda being rebuilt.
 */
@Composable
fun haptic(): () -> Unit {
    val preferences = LocalUiPreferences.current
    val view = LocalView.current
    return remember(preferences, view) {
        {
            if (preferences.haptics) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
        }
    }
}

@Composable
fun Dorberia(store: DorberiaStore, incoming: String?, consumed: () -> Unit) {
    val dorberiaState by store.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // collectAsState keeps collecting below STARTED, so the effects keyed on this value also see
    // the activity leave the RESUMED state.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val profile = dorberiaState.profile
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Built once without a key and given to descendants through LocalUiPreferences further down.
    val preferences = remember { UiPreferences(context) }
    val session = rememberVoiceSession(store, snackbarHostState)
    val call by store.calls.state.collectAsStateWithLifecycle()
    val calls = store.calls
    // Screen, selected thread and the open folder survive configuration changes. The pending
    // invitation and awaited thread are held with plain remember and are lost then.
    val screenState = rememberSaveable { mutableStateOf("inbox") }
    var screen by screenState
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedThread by selectedState
    var openInvitation by remember { mutableStateOf<String?>(null) }
    var archiveOpen by rememberSaveable { mutableStateOf(false) }
    var awaitingThread by remember { mutableStateOf<String?>(null) }
    val errorMessage = stringResource(R.string.something_wrong)
    // This is an effect key, so no backup copy starts while the backup screen is open, and leaving
    // that screen runs the check again.
    val backupActive = screen == "backup"

    // The key is profile != null rather than profile, so edits to an existing profile do not
    // restart the backup check.
    LaunchedEffect(lifecycleState, profile != null, dorberiaState.termsAccepted, backupActive) {
        if (lifecycleState == Lifecycle.State.RESUMED && profile != null && dorberiaState.termsAccepted && !backupActive) {
            store.driveBackup.copyIfDue(store, context)
        }
    }

    // Clearing once the snackbar is done lets a later error retrigger this effect even if it equals
    // the previous one. A new error while the snackbar is showing restarts the effect and cancels it.
    LaunchedEffect(dorberiaState.error) {
        if (dorberiaState.error != null) {
            snackbarHostState.showSnackbar(errorMessage)
            store.clearError()
        }
    }

    // The incoming value is consumed only once a profile exists and the terms are accepted, so it
    // waits until then. On a secondary device it is consumed without opening the invitation
    // screen.
    LaunchedEffect(incoming, profile, dorberiaState.termsAccepted, dorberiaState.devices.isSecondary) {
        if (incoming != null && profile != null && dorberiaState.termsAccepted) {
            if (!dorberiaState.devices.isSecondary) {
                openInvitation = incoming
                screen = "invite"
            }
            consumed()
        }
    }

    val thread = dorberiaState.threads.firstOrNull { it.id == selectedThread }
    val pendingThread = dorberiaState.threads.firstOrNull { it.id == awaitingThread }

    // Unread count and last message id are keys so that a message arriving while the thread is
    // open runs markRead again.
    LaunchedEffect(thread?.id, thread?.unreadCount, thread?.messages?.lastOrNull()?.id, screen, dorberiaState.termsAccepted, lifecycleState) {
        if (screen == "thread" && dorberiaState.termsAccepted && lifecycleState == Lifecycle.State.RESUMED) {
            // The local copy allows the smart cast. If the selected id no longer matches any
            // thread, the route falls back to the inbox.
            val thread = thread
            if (thread == null) {
                screen = "inbox"
            } else {
                store.markRead(thread.id)
            }
        }
    }

    // pendingThread becomes non-null only after the store's thread list contains the id returned
    // by openNotes or createGroup. For example, createGroup returns "g1", and once a thread with
    // id "g1" appears the thread is opened. Clearing awaitingThread first keeps it from being
    // opened again.
    LaunchedEffect(pendingThread?.id) {
        val opened = pendingThread
        if (opened != null) {
            awaitingThread = null
            openThread(preferences, selection = { selectedThread = it }, route = { screen = it }, threadId = opened.id)
        }
    }

    val scheme = darkColorScheme(
        primary = amber,
        onPrimary = Color.Black,
        secondary = amber,
        secondaryContainer = Color(0xFF302317),
        onSecondaryContainer = ivory,
        background = Color.Black,
        onBackground = ivory,
        surface = ink,
        onSurface = ivory,
        surfaceVariant = ink,
        onSurfaceVariant = muted,
        outline = outline,
    )
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalUiPreferences provides preferences) {
        // Back leads from backup and linked devices to settings, from every other screen to the inbox.
        BackHandler(enabled = (screen == "link" || screen != "inbox" && profile != null) && dorberiaState.termsAccepted) {
            // Leaving the link screen before any profile exists cancels the pairing that is in
            // progress.
            if (screen == "link" && profile == null) store.cancelDevicePairing()
            screen = when (screen) {
                "backup", "linked" -> "settings"
                else -> "inbox"
            }
        }

        // call is a delegated property and cannot be smart-cast, so the !! below relies on this
        // null check.
        if (call != null && dorberiaState.termsAccepted) {
            AudioCallDialog(
                call = call!!,
                accept = { session.beforeCall(AnswerCall(calls)) },
                hangUp = HangUpCall(calls),
                toggleMute = ToggleMuteCall(calls),
                toggleSpeaker = ToggleSpeakerCall(calls),
                toggleCamera = ToggleCameraCall(calls),
                setRemoteSurface = SetRemoteSurfaceCall(calls),
            )
        }
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }, containerColor = Color.Black) { innerPadding ->
            Box(Modifier.fillMaxSize().padding(innerPadding)) {
                // Branch order sets priority: loading, then terms, then linking, then onboarding,
                // then the routed screens. Linking also shows while no profile exists and the
                // device is waiting, whatever the route is.
                when {
                    !dorberiaState.loaded -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    !dorberiaState.termsAccepted -> ConditionsScreen(accept = remember(store) { AcceptTermsCall(store) })
                    // With no profile, closing this screen cancels pairing before going back to
                    // the inbox.
                    screen == "link" || profile == null && dorberiaState.devices.waiting -> LinkedDevicesScreen(store, dorberiaState) {
                        if (profile == null) store.cancelDevicePairing()
                        screen = "inbox"
                    }
                    profile == null -> Onboarding(
                        store = store,
                        linkDevice = { screen = "link" },
                        finish = store::createIdentity,
                    )
                    screen == "linked" -> LinkedDevicesScreen(store, dorberiaState) { screen = "settings" }
                    screen == "settings" -> SettingsScreen(
                        profile = profile,
                        store = store,
                        state = dorberiaState,
                        openBackup = { screen = "backup" },
                        openDevices = { screen = "linked" },
                        back = { screen = "inbox" },
                    )
                    screen == "backup" -> BackupSettingsScreen(store, back = { screen = "settings" })
                    screen == "invite" -> InvitationScreen(store, dorberiaState.tor, openInvitation,
                        consumed = { openInvitation = null },
                        close = { openInvitation = null; screen = "inbox" },
                    )
                    // When the thread is missing, nothing is drawn here until the markRead effect
                    // switches the route to the inbox.
                    screen == "thread" -> thread?.let { active -> ThreadScreen(
                        thread = active,
                        store = store,
                        snackbar = snackbarHostState,
                        voice = session,
                        tor = dorberiaState.tor,
                        peerTyping = active.id in dorberiaState.typingContacts,
                        names = dorberiaState.peerNames,
                        secondary = dorberiaState.devices.revoked,
                        close = { screen = "inbox" },
                    ) }
                    else -> InboxScreen(
                        threads = dorberiaState.threads,
                        tor = dorberiaState.tor,
                        archive = archiveOpen,
                        setArchive = { archiveOpen = it },
                        openConversation = remember(preferences) { OpenThreadAction(preferences, selectedState, screenState) },
                        openNotes = {
                            awaitingThread = store.openNotes()
                        },
                        createGroup = { name, members -> preferences.earn(3); awaitingThread = store.createGroup(name, members) },
                        openInvitation = { screen = "invite" },
                        canInvite = !dorberiaState.devices.isSecondary,
                        canNetwork = !dorberiaState.devices.revoked,
                        openSettings = { screen = "settings" },
                        store = store,
                    )
                }
            }
        }
    }
    }
}

// Returns the normalized name, or null when it is empty, longer than 100 UTF-8 bytes,
// contains control characters or has more than 28 characters.
fun validatedName(input: String): String? {
    // Normalizing comes first, so every later check applies to the stored form.
    val value = input.normalizedMessage()
    // toByteArray uses UTF-8, so for example "é" counts as two bytes toward the limit of 100.
    if (value.isEmpty() || value.toByteArray().size > 100) return null
    if (value.any(Char::isISOControl)) return null
    val breaks = BreakIterator.getCharacterInstance(Locale.ROOT)
    breaks.setText(value)
    var count = 0
    // A character BreakIterator counts grapheme clusters, so an emoji built from several code
    // points counts once. Each call to next() that does not return DONE marks the end of one
    // cluster, so a text of n clusters counts n, and the loop stops at the 29th.
    while (breaks.next() != BreakIterator.DONE) {
        if (++count > 28) return null
    }
    return value
}

internal fun openThread(
    preferences: UiPreferences,
    selection: (String) -> Unit,
    route: (String) -> Unit,
    threadId: String,
) {
    // The selection is set before the route changes to "thread", so the thread screen is routed
    // only once a selection exists.
    selection(threadId)
    route("thread")
    preferences.earn(0)
}

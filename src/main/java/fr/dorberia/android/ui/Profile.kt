/*
 * Compose screens for first-run profile setup and for the settings page, along with the nickname
 * field, the avatar picker and the toggles for background delivery and push alerts. Onboarding and
 * SettingsScreen keep small saveable flags that decide whether a full-screen sub-view (avatar
 * gallery, backup) replaces the main column, and BackHandler clears those flags before the system
 * back runs. Edits go straight to DorberiaStore, or to the preference object from
 * LocalUiPreferences. Both notification toggles check POST_NOTIFICATIONS on API 33 and above
 * before they switch on, and they route a denial into an on-screen message or a settings shortcut.
 */
package fr.dorberia.android.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.dorberia.android.BackgroundDelivery
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaProfile
import fr.dorberia.android.core.DorberiaState
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.push.DorberiaAlerts

/**
 * The profile is handed to finish only after the bottom button is pressed twice: the first press
 * swaps the form for a security notice, and the second passes the validated nickname and the
 * chosen avatar index.
 */
@Composable
fun Onboarding(
    store: DorberiaStore,
    linkDevice: () -> Unit,
    finish: (String, Int) -> Unit,
) {
    // rememberSaveable keeps the draft nickname, avatar and screen flags across configuration
    // changes, so rotating while in the gallery returns to the gallery with the same choice.
    var nickname by rememberSaveable { mutableStateOf("") }
    var avatar by rememberSaveable { mutableIntStateOf(0) }
    var showAvatars by rememberSaveable { mutableStateOf(false) }
    var showBackup by rememberSaveable { mutableStateOf(false) }
    var securityDone by rememberSaveable { mutableStateOf(false) }
    val haptic = haptic()
    // A null result means the nickname is not acceptable; because it is recomputed on every
    // recomposition, the button's enabled state follows each keystroke.
    val validName = validatedName(nickname)
    // The handler is only enabled while some sub-state is open, so on the bare form the system
    // back behaves normally. Each press undoes exactly one flag, checking the avatar gallery
    // first, then backup, then the security notice.
    BackHandler(showAvatars || showBackup || securityDone) {
        when {
            showAvatars -> showAvatars = false
            showBackup -> showBackup = false
            else -> securityDone = false
        }
    }
    when {
        // The gallery writes only to the local avatar state here; nothing is persisted until
        // finish runs.
        showAvatars -> AvatarGallery(avatar, { avatar = it }, { showAvatars = false })
        showBackup -> BackupSettingsScreen(store, canBackUpNow = false, back = { showBackup = false })
        else -> Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // The nickname and avatar stay in state while the notice is shown, so going back
                // brings the form back filled in.
                if (securityDone) {
                    SectionTitle(stringResource(R.string.security_title))
                    Avatar(null, 70.dp)
                    Text(stringResource(R.string.security_description), color = muted, lineHeight = 23.sp)
                } else {
                    Text(
                        "Dorberia", color = ivory, fontSize = 48.sp, fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.Black, letterSpacing = (-1.8).sp,
                    )
                    Text(stringResource(R.string.profile_intro), color = muted)
                    NicknameField(nickname) { nickname = it }
                    // haptic is called before the state change in every button handler here, so
                    // feedback fires even if the screen then changes.
                    AvatarPickerRow(avatar) { haptic(); showAvatars = true }
                    Panel {
                        Text(stringResource(R.string.transfer_account), color = muted)
                    }
                    TextButton(onClick = { haptic(); showBackup = true }) { Text(stringResource(R.string.drive_backup_onboarding), color = amber, fontWeight = FontWeight.Bold) }
                    TextButton(onClick = { haptic(); linkDevice() }) { Text(stringResource(R.string.device_onboarding), color = muted, fontWeight = FontWeight.Bold) }
                }
            }
            // The first press shows the security notice, the second one completes onboarding.
            Button(
                onClick = {
                    if (validName != null) {
                        haptic()
                        // validName is the value captured at the last composition, and the enabled
                        // flag ensures it is non-null. For example, typing a valid name and
                        // pressing twice calls finish(name, avatar) with avatar still 0 if the
                        // gallery was never opened.
                        if (securityDone) finish(validName, avatar) else securityDone = true
                    }
                },
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp).heightIn(min = 48.dp),
                enabled = validName != null,
                shape = card,
            ) {
                // The label follows the same flag, so it reads as the continue action on the form
                // and as the open action on the notice.
                Text(stringResource(if (securityDone) R.string.open_app else R.string.continue_setup))
            }
        }
    }
}

/**
 * Shows the settings page. Profile edits, privacy switches and UI preferences are applied
 * immediately through the store or the preferences object, with no screen-level save step except
 * for the nickname.
 */
@Composable
fun SettingsScreen(
    profile: DorberiaProfile, store: DorberiaStore, state: DorberiaState, openBackup: () -> Unit, openDevices: () -> Unit, back: () -> Unit,
) {
    val preferences = LocalUiPreferences.current
    val haptic = haptic()
    // Keyed on profile.name, so once a save changes the stored name the draft resets to it, and
    // the Save button turns disabled again.
    var nickname by rememberSaveable(profile.name) { mutableStateOf(profile.name) }
    var showAvatars by rememberSaveable { mutableStateOf(false) }
    var reportAbuse by rememberSaveable { mutableStateOf(false) }
    val validName = validatedName(nickname)
    BackHandler(showAvatars) { showAvatars = false }
    // The early return draws only the gallery. Picking an avatar saves at once with the stored
    // profile.name, not the unsaved draft nickname.
    if (showAvatars) {
        AvatarGallery(profile.avatar, { store.saveProfile(profile.name, it) }, { showAvatars = false })
        return
    }
    Column(Modifier.fillMaxSize()) {
        PageHeader(stringResource(R.string.settings), back)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionTitle(stringResource(R.string.profile))
            // A secondary device shows the name read-only and offers no avatar or nickname
            // editing.
            if (state.devices.isSecondary) {
                Text(profile.name)
            } else {
                AvatarPickerRow(profile.avatar) { haptic(); showAvatars = true }
                NicknameField(nickname) { nickname = it }
                // Save is enabled only when the draft is valid and differs from the stored name,
                // and it keeps the current avatar. Retyping the existing name leaves it disabled.
                TextButton(onClick = { validName?.let { haptic(); store.saveProfile(it, profile.avatar) } }, enabled = validName != null && validName != profile.name) { Text(stringResource(R.string.save), fontWeight = FontWeight.Bold) }
            }
            Panel { TextButton(onClick = { haptic(); openDevices() }) { Text(stringResource(R.string.device_title), color = amber) } }
            SectionTitle(stringResource(R.string.appearance))
            Panel {
                PreferenceSwitch(stringResource(R.string.animations), preferences.animations, preferences::setAnimationsEnabled)
                HorizontalDivider(color = outline)
                PreferenceSwitch(stringResource(R.string.previews), preferences.previews, preferences::setPreviewsEnabled)
            }
            SectionTitle(stringResource(R.string.interactions))
            Panel {
                PreferenceSwitch(stringResource(R.string.haptics), preferences.haptics, preferences::setHapticsEnabled)
            }
            // The background delivery panel is always shown, while the push alerts panel only
            // appears when DorberiaAlerts reports it is configured.
            Panel { BackgroundDeliveryOptions() }
            if (DorberiaAlerts.configured) Panel { PushAlertOptions() }
            SectionTitle(stringResource(R.string.conversation_privacy))
            Panel {
                PreferenceSwitch(stringResource(R.string.share_read_receipts), state.shareReadReceipts) {
                    store.setShareReadReceipts(it)
                }
                HorizontalDivider(color = outline)
                PreferenceSwitch(stringResource(R.string.share_typing), state.shareTyping, store::setShareTyping)
            }
            SectionTitle(stringResource(R.string.drive_backup_title))
            Panel {
                TextButton(onClick = { haptic(); openBackup() }) { Text(stringResource(R.string.drive_backup_open), color = amber) }
            }
            SectionTitle(stringResource(R.string.stamps))
            Panel {
                Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.local_stamps), Modifier.weight(1f))
                    // The denominator is fixed at 3 whatever the count, so a count of 2 renders as
                    // "2/3".
                    Text("${preferences.stampCount}/3", color = amber, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                }
                Text(stringResource(if (preferences.shortcutUnlocked) R.string.shortcut_unlocked else R.string.shortcut_locked), color = muted)
            }
            SectionTitle(stringResource(R.string.information))
            Panel {
                ExternalLink(R.string.privacy_policy, "https://legal.example/confidentialite/")
                ExternalLink(R.string.terms, "https://legal.example/conditions/")
                TextButton(onClick = { haptic(); reportAbuse = true }) { Text(stringResource(R.string.report_abuse), color = amber) }
            }
        }
    }
    // The dialog is placed after the Column so it draws over the page. Its dismiss callback clears
    // the flag, which removes it on the next composition.
    if (reportAbuse) ReportAbuseDialog { reportAbuse = false }
}

@Composable
fun ExternalLink(label: Int, url: String) {
    val context = LocalContext.current
    // runCatching discards any failure to start the viewer, for example when no app handles the
    // link, so the click then simply does nothing.
    TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }) { Text(stringResource(label)) }
}

/**
 * A switch bound to BackgroundDelivery, plus an optional battery-settings shortcut and an error
 * line shown when storing or launching fails.
 */
@Composable
internal fun BackgroundDeliveryOptions() {
    val context = LocalContext.current
    // The flow is created once per context instead of on every recomposition, which would
    // otherwise restart collection each time.
    val enabledFlow = remember(context) { BackgroundDelivery.changes(context) }
    // Seeding with isEnabled lets the first frame show the stored value before the flow emits.
    val enabled by enabledFlow.collectAsStateWithLifecycle(
        initialValue = BackgroundDelivery.isEnabled(context),
    )
    // Plain remember rather than saveable, so the failure message disappears when the composable
    // leaves and re-enters composition.
    var failed by remember { mutableStateOf(false) }
    // setEnabled reports whether the value was stored. A false result shows the failure line, and
    // a later successful change clears it.
    fun change(value: Boolean) {
        val stored = BackgroundDelivery.setEnabled(context, value)
        failed = !stored
    }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) change(true) else failed = true }

    PreferenceSwitch(
        title = stringResource(R.string.background_delivery),
        active = enabled,
    ) { wanted ->
        if (wanted && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            change(wanted)
        }
    }
    Text(
        stringResource(R.string.background_delivery_details),
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // The battery shortcut only appears while delivery is on. A launch that throws sets failed,
    // and a successful launch clears any earlier failure.
    if (enabled) {
        TextButton(onClick = {
            failed = runCatching {
                context.startActivity(BackgroundDelivery.batterySettingsIntent())
            }.isFailure
        }) { Text(stringResource(R.string.battery_settings)) }
    }
    if (failed) Text(stringResource(R.string.background_delivery_failure), color = amber)
}

/**
 * A switch bound to DorberiaAlerts. Its labels and hints are derived from the alert state, its
 * ready flag and its contact-limit flag, and a denial leads to the app's notification settings.
 */
@Composable
internal fun PushAlertOptions() {
    val context = LocalContext.current
    // The alerts instance is fetched once per context, and its three state flows are collected
    // with lifecycle awareness so updates stop while the screen is stopped.
    val alerts = remember(context) { DorberiaAlerts.get(context) }
    val state by alerts.state.collectAsStateWithLifecycle()
    val ready by alerts.ready.collectAsStateWithLifecycle()
    val contactLimitReached by alerts.contactLimitReached.collectAsStateWithLifecycle()
    var permissionDenied by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionDenied = !granted
        // The alert is only requested after a grant; a denial just sets the flag that reveals the
        // settings button.
        if (granted) alerts.request(true)
    }
    // With alerts unavailable and never requested there is nothing to toggle, so only the label is
    // drawn. Once requested, the switch stays visible even if alerts become unavailable, so it can
    // still be turned off.
    if (!state.available && !state.requested) {
        Text(stringResource(R.string.alerts_setting), color = muted)
    } else {
        PreferenceSwitch(
            title = stringResource(R.string.alerts_setting),
            active = state.requested,
        ) { wanted ->
            permissionDenied = false
            if (wanted && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else if (wanted && !state.permitted) {
                permissionDenied = true
            } else {
                // Switching off always lands here, whatever the permission state.
                alerts.request(wanted)
            }
        }
    }
    Text(
        stringResource(if (state.available) R.string.alerts_details else R.string.alerts_unavailable),
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // The pending hint appears only when every precondition holds but ready is still false, for
    // example after a request that has not finished setting up.
    if (state.requested && state.available && state.permitted && !ready) {
        Text(
            stringResource(R.string.alerts_pending),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (contactLimitReached) {
        Text(
            stringResource(R.string.alerts_contact_limit),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The settings shortcut is shown after a denial in this session, or whenever a requested alert
    // lacks permission, so it can persist across visits.
    if (permissionDenied || (state.requested && !state.permitted)) {
        TextButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    context.packageName,
                ),
            )
        }) { Text(stringResource(R.string.alerts_permission)) }
    }
}

/**
 * The row does not hold its own state: the switch shows active and passes the new value to change,
 * so it only moves once the caller's source updates.
 */
@Composable
private fun PreferenceSwitch(title: String, active: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f).padding(end = 12.dp))
        Switch(checked = active, onCheckedChange = change)
    }
}

@Composable
private fun NicknameField(value: String, change: (String) -> Unit) {
    // An empty field is not marked as an error, even though an empty name keeps the onboarding
    // button disabled.
    val invalid = value.isNotEmpty() && validatedName(value) == null
    // Any edit that would exceed 200 characters is rejected whole rather than truncated. Pasting 5
    // characters into a 199-character value leaves the field unchanged.
    OutlinedTextField(
        value, { if (it.length <= 200) change(it) }, Modifier.fillMaxWidth(), isError = invalid,
        label = { Text(stringResource(R.string.nickname)) },
        placeholder = { Text(stringResource(R.string.your_nickname)) },
        supportingText = { Text(stringResource(R.string.nickname_limit)) },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, autoCorrectEnabled = false),
        shape = card, singleLine = true,
    )
}

/**
 * A tappable card with the current avatar and its name; the whole card opens the gallery.
 */
@Composable
private fun AvatarPickerRow(index: Int, open: () -> Unit) {
    val names = stringArrayResource(R.array.avatar_names)
    Surface(onClick = open, Modifier.fillMaxWidth(), shape = card, color = ink, border = BorderStroke(1.dp, outline)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Avatar(index, 58.dp)
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.choose_avatar), fontWeight = FontWeight.SemiBold)
                // getOrElse gives an empty label when the index is outside the names array instead
                // of throwing.
                Text(names.getOrElse(index) { "" }, color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One tile per entry in avatar_names, so the number of choices follows that resource. The current
 * index gets an amber border, a check mark and selected semantics for accessibility.
 */
@Composable
private fun AvatarGallery(index: Int, choose: (Int) -> Unit, back: () -> Unit) {
    val names = stringArrayResource(R.array.avatar_names)
    val haptic = haptic()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The header's back action and the Close button call the same callback.
        PageHeader(title = stringResource(R.string.choose_avatar), back = back) { TextButton(onClick = back) { Text(stringResource(R.string.close)) } }
        LazyVerticalGrid(
            GridCells.Adaptive(82.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp), horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            items(names.size) { i ->
                Surface(
                    onClick = { if (index != i) { haptic(); choose(i) } },
                    shape = card, color = ink,
                    border = BorderStroke(1.dp, if (index == i) amber else outline),
                    modifier = Modifier.semantics { selected = index == i },
                ) {
                    Column(Modifier.fillMaxWidth().padding(7.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Box(contentAlignment = Alignment.TopStart) {
                            Avatar(i, 62.dp)
                            if (index == i) Icon(Icons.Default.Check, null, Modifier.align(Alignment.BottomEnd).size(21.dp), tint = amber)
                        }
                        Text(names[i], color = ivory, style = MaterialTheme.typography.labelSmall, modifier = Modifier.heightIn(min = 30.dp))
                    }
                }
            }
        }
    }
}

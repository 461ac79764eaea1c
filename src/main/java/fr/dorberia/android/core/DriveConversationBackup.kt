/*
 * Keeps an encrypted conversation backup in the Drive app-data folder, with its settings (key,
 * account, enabled flag, last backup time) stored in the shelf and mirrored into a StateFlow for
 * the UI. refresh, disable, showRecoveryCode, perform and copyIfDue all go through run, which lets
 * one operation in at a time, marks the state busy and turns failures into a Status. Callers get
 * an AuthorizationResult from authorize or resolve, and accessToken checks it before any storage
 * call. Key bytes read from the shelf are zeroed in finally blocks once each operation ends.
 */
package fr.dorberia.android.core

import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import javax.crypto.AEADBadTagException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class DriveConversationBackup(private val context: Context, private val shelf: SealedShelf) {
    enum class Action {
        ENABLE,
        BACKUP,
        RESTORE
    }

    /**
     * run maps each DriveBackupFailure reason to a constant here through Status.valueOf on its
     * name, so every reason needs a constant with the same name; ARCHIVE and UNAVAILABLE are also
     * set directly by run's catch blocks.
     */
    enum class Status {
        BACKED_UP,
        RESTORED,
        EMPTY,
        AUTHORIZE,
        ACCOUNT,
        MISSING,
        CODE,
        ARCHIVE,
        SIZE,
        UNAVAILABLE
    }

    /**
     * hasRecoveryCode is true whenever a configuration is stored, enabled or not; a null status
     * means there is no message to show.
     */
    data class State(
        val enabled: Boolean = false,
        val hasRecoveryCode: Boolean = false,
        val lastBackup: Long? = null,
        val busy: Boolean = false,
        val status: Status? = null,
    )

    companion object {
        private val SCOPE = Scope("https://www.googleapis.com/auth/drive.appdata")
    }

    /**
     * load reads the key as 32 bytes; lastBackup is epoch milliseconds and is null until the first
     * successful upload.
     */
    private data class Configuration(
        val key: ByteArray,
        val account: String,
        val enabled: Boolean,
        val lastBackup: Long? = null,
    )

    private val gate = Mutex()
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    /**
     * Held only in memory and starting at 0, so the first automatic check in a process is never
     * held back by the one-minute limit.
     */
    private var lastAutomaticAttempt = 0L

    suspend fun refresh() {
        // false keeps any status message from an earlier operation visible.
        run(false) {
            val configuration = load()
            try { publish(configuration) } finally { configuration?.key?.fill(0) }
        }
    }

    suspend fun disable() {
        run {
            val current = load() ?: return@run
            try {
                save(current.copy(enabled = false))
                publish(current.copy(enabled = false))
            } finally { current.key.fill(0) }
        }
    }

    /**
     * Returns null when nothing is stored and also when another operation holds the gate.
     */
    suspend fun showRecoveryCode(): String? = run(false) {
        val current = load() ?: return@run null
        try { DriveBackupArchive.code(current.key) } finally { current.key.fill(0) }
    }

    /**
     * RESTORE needs no stored configuration and returns null. ENABLE returns the recovery code,
     * and BACKUP returns it only when it had to create the key; a failure, or a call dropped by
     * run, returns null.
     */
    suspend fun perform(action: Action, result: AuthorizationResult, store: DorberiaStore, recoveryCode: String = ""): String? = run {
        val storage = DriveBackupStorage(accessToken(result))
        if (action == Action.RESTORE) {
            restore(storage, store, recoveryCode)
            null
        } else {
            val account = storage.account()
            val current = load()
            // A new key is bound to the account that is signed in and starts disabled, so a plain
            // BACKUP saves it without turning on automatic copies.
            val configuration = current ?: Configuration(DriveBackupArchive.newKey(), account, false)
            try {
                // A new configuration always passes this check; a stored one fails with ACCOUNT
                // when a different Drive account is authorized.
                if (configuration.account != account) throw DriveBackupFailure(DriveBackupFailure.Reason.ACCOUNT)
                if (action == Action.ENABLE) {
                    val enabled = configuration.copy(enabled = true)
                    save(enabled)
                    publish(enabled)
                    DriveBackupArchive.code(enabled.key)
                } else {
                    if (current == null) save(configuration)
                    publish(configuration)
                    write(storage, store, configuration)
                    if (current == null) DriveBackupArchive.code(configuration.key) else null
                }
            } finally { configuration.key.fill(0) }
        }
    }

    suspend fun copyIfDue(store: DorberiaStore, authority: Context) {
        run(false) {
            val configuration = load() ?: return@run
            try {
                publish(configuration)
                val now = System.currentTimeMillis()
                // At most one automatic backup per day, attempted no more than once a minute.
                if (!configuration.enabled || (configuration.lastBackup != null && day(configuration.lastBackup) == day(now)) || now - lastAutomaticAttempt in 0 until 60_000) return@run
                // Set before authorization, so a failed attempt also waits a minute: a failure at
                // 10:00:00 followed by a call at 10:00:30 gives a difference of 30000, which lies
                // in 0 until 60000, so it returns. A negative difference after a clock change is
                // outside that range, so the call goes ahead.
                lastAutomaticAttempt = now
                // Needed because run was called with false and an old message would stay visible
                // otherwise.
                status(null)
                val result = authorize(authority)
                val storage = DriveBackupStorage(accessToken(result))
                if (storage.account() != configuration.account) throw DriveBackupFailure(DriveBackupFailure.Reason.ACCOUNT)
                write(storage, store, configuration)
            } finally { configuration.key.fill(0) }
        }
    }

    fun authorizationIssue() {
        mutable.update { it.copy(status = Status.AUTHORIZE) }
    }

    /**
     * Suspends until the Play services task completes; any failed task becomes an AUTHORIZE
     * failure. A result that still needs user resolution is returned as it is, and accessToken
     * rejects it.
     */
    suspend fun authorize(authority: Context): AuthorizationResult = suspendCancellableCoroutine { continuation ->
        val request = AuthorizationRequest.builder().setRequestedScopes(listOf(SCOPE)).build()
        Identity.getAuthorizationClient(authority).authorize(request).addOnCompleteListener { task ->
            if (!continuation.isActive) return@addOnCompleteListener
            if (task.isSuccessful) continuation.resume(task.result)
            else continuation.resumeWithException(DriveBackupFailure(DriveBackupFailure.Reason.AUTHORIZE))
        }
    }

    /**
     * Reads the result returned by the resolution screen's Intent; the ApiException is not caught
     * here.
     */
    @Throws(ApiException::class)
    fun resolve(authority: Context, data: Intent): AuthorizationResult =
        Identity.getAuthorizationClient(authority).getAuthorizationResultFromIntent(data)

    /**
     * Fails with AUTHORIZE when resolution is still pending, when the drive.appdata scope was not
     * granted, or when the token is null or blank.
     */
    private fun accessToken(result: AuthorizationResult): String =
        if (result.hasResolution() || SCOPE.scopeUri !in result.grantedScopes) throw DriveBackupFailure(DriveBackupFailure.Reason.AUTHORIZE)
        else result.accessToken?.takeIf { it.isNotBlank() } ?: throw DriveBackupFailure(DriveBackupFailure.Reason.AUTHORIZE)

    private suspend fun write(storage: DriveBackupStorage, store: DorberiaStore, current: Configuration) {
        // The temporary archive lives in the cache directory and is deleted in finally, even when
        // the upload fails.
        val output = File.createTempFile("dorberia-backup-", ".bv", context.cacheDir)
        try {
            DriveBackupArchive.write(output, store.backupHistory(), store.attachmentVault, current.key)
            storage.upload(DriveBackupArchive.cloudName(current.key), output)
            // lastBackup changes only after the upload returns, so a failed upload leaves the
            // daily check in copyIfDue unchanged.
            val updated = current.copy(lastBackup = System.currentTimeMillis())
            save(updated)
            publish(updated)
            status(Status.BACKED_UP)
        } finally { output.delete() }
    }

    private suspend fun restore(storage: DriveBackupStorage, store: DorberiaStore, recoveryCode: String) {
        // The key comes from the recovery code and is zeroed on every path. An archive that will
        // not decrypt with it raises AEADBadTagException, which run reports as ARCHIVE.
        val key = DriveBackupArchive.key(recoveryCode)
        try {
            val name = DriveBackupArchive.cloudName(key)
            val file = File.createTempFile("dorberia-restore-", ".bv", context.cacheDir)
            try {
                storage.download(name, file)
                val backup = DriveBackupArchive.read(file, store.attachmentVault, key)
                // Stays empty if restoreHistory throws, so the finally block then removes every
                // staged attachment.
                var restoredHashes = emptySet<String>()
                try {
                    val outcome = store.restoreHistory(backup, name)
                    restoredHashes = outcome.second
                    // outcome.first is the count of restored items: 0 gives EMPTY and any higher
                    // count gives RESTORED.
                    status(if (outcome.first > 0) Status.RESTORED else Status.EMPTY)
                } finally {
                    // Staged attachments that the restored history does not keep are dropped.
                    val vault = store.attachmentVault
                    backup.files.values.filter { it.id !in restoredHashes }.forEach(vault::remove)
                }
            } finally { file.delete() }
        } finally { key.fill(0) }
    }

    private fun load(): Configuration? {
        val json = shelf.loadBackup() ?: return null
        // optLong gives 0 when lastBackup is absent, and takeIf turns that into null.
        return Configuration(json.getData("key", 32), json.getString("account"), json.getBoolean("enabled"), json.optLong("lastBackup").takeIf { it > 0 })
    }

    private fun save(configuration: Configuration) {
        shelf.saveBackup(json("key" to configuration.key.b64(), "account" to configuration.account, "enabled" to configuration.enabled, "lastBackup" to configuration.lastBackup))
    }

    private fun publish(configuration: Configuration?) {
        // publish(null) clears enabled, hasRecoveryCode and lastBackup together.
        mutable.update { it.copy(enabled = configuration?.enabled == true, hasRecoveryCode = configuration != null, lastBackup = configuration?.lastBackup) }
    }

    private fun status(value: Status?) {
        mutable.update { it.copy(status = value) }
    }

    // Runs one operation at a time on the IO dispatcher; a call made while another is running is dropped.
    private suspend fun <T> run(clearStatus: Boolean = true, block: suspend () -> T): T? = withContext(Dispatchers.IO) {
        // tryLock does not wait, and the Mutex is not reentrant, so a nested run call would also
        // return null.
        if (!gate.tryLock()) return@withContext null
        mutable.update { it.copy(busy = true) }
        try {
            if (clearStatus) status(null)
            block()
        } catch (failure: CancellationException) { throw failure }
        catch (failure: DriveBackupFailure) { status(Status.valueOf(failure.reason.name)); null }
        catch (failure: AEADBadTagException) { status(Status.ARCHIVE); null }
        catch (failure: Exception) { status(Status.UNAVAILABLE); null }
        finally { mutable.update { it.copy(busy = false) }; gate.unlock() }
    }

    /**
     * Uses the device's time zone, so backups at 23:59 and 00:01 local time fall on different
     * days.
     */
    private fun day(time: Long): LocalDate = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()
}

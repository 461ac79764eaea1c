/*
 * Keeps three AES-GCM encrypted files in no-backup storage, all under one AES-256 key held in the
 * Android keystore. identity, load/save and loadBackup/saveBackup all go through write and read.
 * Each sealed file is one version byte 1, a 12-byte IV, then ciphertext with a 16-byte tag. The
 * additional authenticated data binds each file to its own label. The key is created lazily on
 * first use, and only when none of the three files exist yet.
 */
package fr.dorberia.android.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.json.JSONObject

/** Device-bound encrypted storage. Identity, conversation and backup state have separate files and AAD. */
class SealedShelf(context: Context) {
    private val directory = context.noBackupFilesDir
    private val identityFile = AtomicFile(File(directory, "identity.bv"))
    private val conversationsFile = AtomicFile(File(directory, "conversations.bv"))
    private val backupFile = AtomicFile(File(directory, "drive-backup.bv"))
    /**
     * If the alias is missing but any shelf file exists, check throws instead of generating a key,
     * because a fresh key could not decrypt those files.
     */
    private val key: SecretKey by lazy {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(KEY_ALIAS, null) as? SecretKey) ?: listOf(
            identityFile,
            conversationsFile,
            backupFile,
        ).onEach { check(!it.baseFile.exists()) }.let {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply {
                    // Randomized encryption is required, so the keystore picks each IV and write
                    // must not supply one.
                    init(KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    ).setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build())
                }.generateKey()
        }
    }

    /**
     * Returns the stored identity, or creates, stores and returns a new one. The plaintext is 65
     * bytes: version 2, a 32-byte agreement seed, then 32 Ed25519 private key bytes read from
     * offset 33. Sealed, that is 94 bytes, within the 100-byte limit.
     */
    fun identity(): LocalIdentity {
        val stored = read(identityFile, "identity", 100)
        if (stored != null) {
            return try {
                // A wrong size or version throws here, and the finally blocks still zero the
                // plaintext and the seed copy.
                check(stored.size == 65 && stored[0].toInt() == 2)
                val agreementSeed = stored.copyOfRange(1, 33)
                try {
                    LocalIdentity(
                        HybridHpke.fromSeed(agreementSeed),
                        Ed25519PrivateKeyParameters(stored, 33),
                    )
                } finally {
                    agreementSeed.fill(0)
                }
            } finally {
                stored.fill(0)
            }
        }
        val identity = LocalIdentity(HybridHpke.generate(), Ed25519PrivateKeyParameters(wireRandom))
        val agreement = identity.encryption.seed
        val signing = identity.signing.encoded
        val packet = byteArrayOf(2) + agreement + signing
        try {
            write(identityFile, "identity", packet)
        } finally {
            agreement.fill(0)
            signing.fill(0)
            packet.fill(0)
        }
        return identity
    }

    fun load(): JSONObject? = read(conversationsFile, "conversations", MAX_SHELF)
        ?.fromJson()

    fun loadBackup(): JSONObject? =
        read(backupFile, "drive-backup", 4096)?.let {
            try {
                it.fromJson()
            } finally {
                it.fill(0)
            }
        }

    fun saveBackup(value: JSONObject) {
        val backupBytes = value.toBytes()
        try {
            // Sealing adds 29 bytes, so the JSON may take at most 4067 bytes to fit the 4096-byte
            // read limit.
            check(backupBytes.size <= 4096 - 29)
            write(backupFile, "drive-backup", backupBytes)
        } finally {
            backupBytes.fill(0)
        }
    }

    fun save(value: JSONObject) {
        val conversationBytes = value.toBytes()
        // Same bound for conversations: 24 MiB (25165824 bytes) minus 29.
        check(conversationBytes.size <= MAX_SHELF - 29)
        try {
            write(conversationsFile, "conversations", conversationBytes)
        } finally {
            conversationBytes.fill(0)
        }
    }

    private fun write(
        file: AtomicFile,
        label: String,
        value: ByteArray,
    ) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad(label))
        check(cipher.iv.size == 12)
        // Example: a 10-byte value becomes 1 + 12 + 10 + 16 = 39 bytes.
        val packet = byteArrayOf(1) + cipher.iv + cipher.doFinal(value)
        // AtomicFile replaces the file only on finishWrite; failWrite drops the partial write, so
        // the previous contents stay.
        val output = file.startWrite()
        try {
            output.write(packet)
            file.finishWrite(output)
        } catch (failure: Exception) {
            file.failWrite(output)
            throw failure
        }
    }

    private fun read(
        file: AtomicFile,
        label: String,
        limit: Int,
    ): ByteArray? {
        // A missing file gives null. The size is checked before readBytes, so an oversize file is
        // never loaded.
        val packet = try {
            file.openRead().use { input ->
                val length = input.channel.size()
                check(29L <= length && length <= limit)
                input.readBytes()
            }
        } catch (missing: FileNotFoundException) {
            if (file.baseFile.exists()) throw missing
            return null
        }
        check(packet[0].toInt() == 1 && packet.size in 29..limit)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Bytes 1 to 12 are the IV; doFinal throws if the tag, label or key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, packet.copyOfRange(1, 13)))
        cipher.updateAAD(aad(label))
        return cipher.doFinal(packet, 13, packet.size - 13)
    }

    /**
     * The label ties each file to its slot: a backup file copied over identity.bv fails
     * authentication.
     */
    private fun aad(label: String) = "Dorberia Android shelf v1/$label".toByteArray(Charsets.US_ASCII)

    companion object {
        private const val KEY_ALIAS = "dorberia.shelf.v1"
        private const val MAX_SHELF = 24 * 1024 * 1024
    }
}

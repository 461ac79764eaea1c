// Stand-in for the Android Keystore, which Robolectric lacks (no "AndroidKeyStore" JCA provider): a provider of
// that name whose KeyGenerator makes random AES keys from a KeyGenParameterSpec and whose KeyStore holds them in memory.
package fr.dorberia.android.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Installs the provider. Robolectric finds this plugin through
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin and calls it
 * in every sandbox before the application is created, for tests and any launcher built on the Robolectric
 * runner alike. The provider is registered once; later calls only re-register it when another sandbox (another
 * class loader, so another KeyGenParameterSpec class) has put its own in its place.
 */
class InstallKeystoreStandIn : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        synchronized(Security::class.java) {
            if (Security.getProvider(NAME) !== AndroidKeyStore) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStore)
            }
        }
    }
}

private const val NAME = "AndroidKeyStore"

/** Keys by alias, in memory for as long as the sandbox lives, which is in practice the whole test process. */
private val keys = ConcurrentHashMap<String, SecretKey>()

private object AndroidKeyStore : Provider(NAME, "1.0", "Robolectric stand-in for the Android Keystore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Generator()
        })
    }
}

/** KeyGenerator.getInstance("AES", "AndroidKeyStore"): init with a KeyGenParameterSpec, then generateKey. */
private class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val given = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        if (given.keySize !in listOf(-1, 128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size")
        spec = given
    }

    override fun engineInit(random: SecureRandom?) {
        throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineGenerateKey(): SecretKey {
        val given = checkNotNull(spec) { "KeyGenerator not initialized" }
        val bytes = ByteArray(if (given.keySize == -1) 16 else given.keySize / 8).also(SecureRandom()::nextBytes)
        return SecretKeySpec(bytes, "AES").also {
            bytes.fill(0)
            keys[given.keystoreAlias] = it
        }
    }
}

/** KeyStore.getInstance("AndroidKeyStore"): load(null), then lookups and deletion by alias; nothing is imported. */
private class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
        unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported() {
        throw UnsupportedOperationException("the Keystore stand-in only makes keys through its KeyGenerator")
    }
}

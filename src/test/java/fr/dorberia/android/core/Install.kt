package fr.dorberia.android.core

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * One install of the app inside this JVM: its own files and preferences, its own store, and its own Tor
 * stand-in process. Installs find each other through the stand-in's shared onion folder.
 */
class Install(private val tag: String) : ContextWrapper(RuntimeEnvironment.getApplication()) {
    // A short folder keeps the unix socket paths under 108 bytes.
    private val root: File = Files.createTempDirectory("d").toFile()

    init {
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/tor").absolutePath
    }

    override fun getApplicationContext(): Context = this
    override fun getNoBackupFilesDir() = File(root, "n").apply { mkdirs() }
    override fun getFilesDir() = File(root, "f").apply { mkdirs() }
    override fun getCacheDir() = File(root, "c").apply { mkdirs() }
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = baseContext.getSharedPreferences("$tag-$name", mode)

    val store by lazy { DorberiaStore(this) }

    /** Waits until the store's state gives a value. */
    fun <T : Any> await(seconds: Int = 60, value: (DorberiaState) -> T?): T {
        repeat(seconds * 20) {
            value(store.state.value)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("$tag: timed out; state ${store.state.value}")
    }

    /** Accepts the terms, creates the profile and brings Tor up, as a user opening the app would. */
    fun onboard(name: String, avatar: Int = 0): Install {
        await { it.takeIf { it.loaded } }
        store.acceptTerms()
        store.createIdentity(name, avatar)
        store.activity.value = true
        await { it.takeIf { it.tor == TorStatus.READY } }
        return this
    }

    fun thread(id: String): DorberiaThread? = store.state.value.threads.firstOrNull { it.id == id }

    /** This install's id as its contacts know it. */
    val id: String get() = runBlocking { store.mutex.lock(); try { store.deviceID() } finally { store.mutex.unlock() } }

    /** This install invites other; both wait until each is the other's contact. */
    fun meet(other: Install) = runBlocking {
        other.store.acceptInvitation(store.createInvitation())
        val (mine, theirs) = id to other.id
        await { thread(theirs) }
        other.await { other.thread(mine) }
    }
}

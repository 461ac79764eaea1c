// Stand-in for Google Drive's REST API at https://www.googleapis.com, the calls DriveBackupStorage makes: about,
// files.list, resumable upload (start, then the bytes), download (alt=media) and delete, in the appDataFolder space.
// An HTTPS server in the test JVM, with accounts by access token and their files in memory. Pointed at by settings of
// this machine: surefire's argLine names the hosts file (jdk.net.hosts.file) that this server fills in and the trust
// store holding its certificate (stubs/google/trust.p12); the app's own host checks stay unchanged.
package fr.dorberia.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

internal object DriveStandIn {
    private class Stored(val id: String, val name: String, val bytes: ByteArray, val created: Long)
    private class Session(val account: String, val name: String, val length: Long)

    private val permissionIds = HashMap<String, String>()
    private val files = HashMap<String, MutableList<Stored>>()
    private val sessions = HashMap<String, Session>()
    private var clock = 0L

    /** The access token Google's authorization grants to [account]; the server reads the account back from it. */
    fun token(account: String) = "ya29." + Base64.getUrlEncoder().withoutPadding().encodeToString(account.toByteArray())

    /**
     * Starts the server once per JVM (a system property marks it, whatever sandbox class loader asks; the sign-in
     * stand-in calls this when it grants a token) on port 443 of a loopback address of its own, so test runs side by
     * side on one machine do not meet, and names that address for www.googleapis.com in the hosts file.
     */
    fun start() {
        synchronized(HttpsServer::class.java) {
            if (System.getProperty(RUNNING) != null) return
            val address = "127.${(1..254).random()}.${(0..255).random()}.${(1..254).random()}"
            val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/google/googleapis.p12").inputStream().use { load(it, PASSWORD) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
            HttpsServer.create(InetSocketAddress(address, 443), 0).apply {
                // Robolectric's provider (Conscrypt) serves TLS: the JDK's own fails to start beside it.
                httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
                // One dispatcher thread answers every request in turn.
                createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
                start()
            }
            File(System.getProperty("jdk.net.hosts.file")).writeText("$address www.googleapis.com\n")
            System.setProperty(RUNNING, address)
        }
    }

    private fun answer(exchange: HttpExchange) {
        val account = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ya29.") }
            ?.let { runCatching { String(Base64.getUrlDecoder().decode(it.substring(12))) }.getOrNull() }
            ?: return exchange.reply(401)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val path = exchange.requestURI.path
        val owned = files.getOrPut(account) { mutableListOf() }
        val file = owned.firstOrNull { it.id == path.removePrefix("/drive/v3/files/") }
        when ("${exchange.requestMethod} $path") {
            "GET /drive/v3/about" -> exchange.reply(200, JSONObject().put("user", JSONObject()
                .put("permissionId", permissionIds.getOrPut(account) { UUID.randomUUID().toString() })))
            "GET /drive/v3/files" -> {
                val name = Regex("name = '([^'\\\\]+)' and trashed = false").matchEntire(query["q"].orEmpty())?.groupValues?.get(1)
                if (name == null || query["spaces"] != APP_DATA || query["orderBy"] != "createdTime desc") return exchange.reply(400)
                val from = query["pageToken"]?.toIntOrNull() ?: 0
                val size = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 100
                val matching = owned.filter { it.name == name }.sortedByDescending { it.created }
                val page = JSONArray(matching.drop(from).take(size).map { it.describe() })
                exchange.reply(200, JSONObject().put("files", page)
                    .apply { if (from + size < matching.size) put("nextPageToken", "${from + size}") })
            }
            "POST /upload/drive/v3/files" -> {
                val metadata = JSONObject(String(exchange.requestBody.readBytes()))
                val length = exchange.requestHeaders.getFirst("X-Upload-Content-Length")?.toLongOrNull()
                if (query["uploadType"] != "resumable" || length == null || metadata.optJSONArray("parents")?.toString() != "[\"$APP_DATA\"]") {
                    return exchange.reply(400)
                }
                val upload = UUID.randomUUID().toString()
                sessions[upload] = Session(account, metadata.getString("name"), length)
                exchange.responseHeaders.add("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=$upload")
                exchange.reply(200)
            }
            "PUT /upload/drive/v3/files" -> {
                val session = sessions[query["upload_id"]]?.takeIf { it.account == account } ?: return exchange.reply(404)
                val bytes = exchange.requestBody.readBytes()
                if (bytes.size.toLong() != session.length) return exchange.reply(400)
                sessions.remove(query["upload_id"])
                val stored = Stored(UUID.randomUUID().toString().replace("-", ""), session.name, bytes, ++clock)
                owned += stored
                exchange.reply(200, stored.describe())
            }
            else -> when {
                file == null -> exchange.reply(404)
                exchange.requestMethod == "DELETE" -> { owned.remove(file); exchange.reply(204) }
                exchange.requestMethod == "GET" && query["alt"] == "media" -> exchange.reply(200, file.bytes)
                else -> exchange.reply(400)
            }
        }
    }

    private fun Stored.describe() = JSONObject().put("id", id).put("size", bytes.size.toString())

    private fun HttpExchange.reply(code: Int, body: Any? = null) {
        val bytes = if (body is ByteArray) body else body?.toString()?.toByteArray()
        if (bytes != null && body !is ByteArray) responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        sendResponseHeaders(code, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        bytes?.let(responseBody::write)
    }

    private const val RUNNING = "fr.dorberia.android.stubs.drive"
    private const val APP_DATA = "appDataFolder"
    private val PASSWORD = "dorberia".toCharArray()
}

// Stand-in for the push broker (https://push-broker.example/.netlify/functions/push), which can't be had here: an
// HTTPS JSON server in the test JVM with the broker's state (registered keys and their FCM tokens, granted routes,
// pending message counts, a limit of routes per key) that hands alerts to FcmServers. It listens where the Tor
// stand-in's DORBERIA_TOR_MAP sends push-broker.example:443, with a certificate from a test CA made at start, and
// that CA is trusted through the JVM's default SSLContext while the broker runs.
package fr.dorberia.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.json.JSONObject

class PushBrokerStandIn(private val routeLimit: Int = 100) : AutoCloseable {
    private val tokens = HashMap<String, String>()
    private val routes = HashMap<String, String>()
    private val pending = HashMap<String, Int>()
    private val previous = SSLContext.getDefault()
    private val server: HttpsServer

    init {
        val target = System.getenv("DORBERIA_TOR_MAP").orEmpty().split(',')
            .firstOrNull { it.startsWith("$HOST:443=") }?.substringAfter('=') ?: error("DORBERIA_TOR_MAP maps no $HOST:443")
        val ca = keys()
        val caCertificate = certificate("Dorberia test CA", ca, "Dorberia test CA", ca.private, true)
        val own = keys()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry(HOST, own.private, PASSWORD, arrayOf(certificate(HOST, own, "Dorberia test CA", ca.private, false), caCertificate))
            setCertificateEntry("ca", caCertificate)
        }
        val serving = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(store, PASSWORD) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()), 0).apply {
            httpsConfigurator = HttpsConfigurator(serving)
            createContext("/", ::handle)
            start()
        }
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", caCertificate) }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers, null)
        })
    }

    /** The keys that have a registration. */
    @Synchronized fun registered(): Set<String> = tokens.keys.toSet()

    override fun close() {
        server.stop(0)
        SSLContext.setDefault(previous)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val status = if (exchange.requestMethod != "POST" || exchange.requestURI.path != PATH) 404
            else runCatching { answer(JSONObject(String(exchange.requestBody.readBytes()))) }.getOrDefault(400)
            val body = JSONObject().put("ok", status == 200).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }

    /** 200 done, 400 malformed, 403 over the route limit, 404 unknown key or route. */
    @Synchronized private fun answer(request: JSONObject): Int {
        val route = request.optString("route").takeIf(SECRET::matches)
        if (request.getString("action") == "notify") return notify(route ?: return 400, request)
        val key = request.getString("key").takeIf(SECRET::matches) ?: return 400
        if (request.getString("action") == "register") {
            if (request.getString("platform") != "fcm") return 400
            tokens[key] = request.getString("token")
        }
        if (key !in tokens) return 404
        // The device is online: nothing is pending for it any more.
        pending.remove(key)
        when (request.getString("action")) {
            "register" -> {}
            "revoke" -> forget(key)
            "grant" -> {
                if (routes[route ?: return 400].let { it != null && it != key }) return 400
                if (route !in routes && routes.values.count { it == key } >= routeLimit) return 403
                routes[route] = key
            }
            "revokeGrant" -> if (routes[route] == key) routes.remove(route) else return 404
            else -> return 400
        }
        return 200
    }

    private fun notify(route: String, request: JSONObject): Int {
        val key = routes[route] ?: return 404
        val data = when (request.getString("kind")) {
            "call" -> mapOf("kind" to "call")
            "message" -> {
                val count = request.getInt("count").takeIf { it in 1..99 } ?: return 400
                pending[key] = ((pending[key] ?: 0) + count).coerceAtMost(99)
                mapOf("kind" to "message", "count" to pending[key].toString())
            }
            else -> return 400
        }
        if (FcmServers.send(tokens.getValue(key), data, request.optString("collapse").ifEmpty { null })) return 200
        // FCM no longer knows the token: the registration and its routes go.
        forget(key)
        return 404
    }

    private fun forget(key: String) {
        tokens.remove(key)
        pending.remove(key)
        routes.values.removeAll { it == key }
    }

    private companion object {
        const val HOST = "push-broker.example"
        const val PATH = "/.netlify/functions/push"
        val PASSWORD = "broker".toCharArray()
        val SECRET = Regex("[A-Za-z0-9_-]{43}")

        fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        @Suppress("DEPRECATION")
        fun certificate(subject: String, keys: KeyPair, issuer: String, signer: PrivateKey, authority: Boolean): X509Certificate =
            org.bouncycastle.x509.X509V3CertificateGenerator().run {
                setSerialNumber(BigInteger.valueOf(System.nanoTime()))
                setIssuerDN(X500Principal("CN=$issuer"))
                setSubjectDN(X500Principal("CN=$subject"))
                setNotBefore(Date(System.currentTimeMillis() - 60_000))
                setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
                setPublicKey(keys.public)
                setSignatureAlgorithm("SHA256withECDSA")
                if (authority) addExtension(Extension.basicConstraints, true, BasicConstraints(true))
                else addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, subject)))
                generate(signer)
            }
    }
}

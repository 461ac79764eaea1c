/*
 * Stores and retrieves named backup files in a Google Drive account's app-data folder over the
 * Drive v3 REST API, using the given bearer token. Every HTTP call goes through request, which
 * also disconnects the connection afterwards, and JSON replies are read through response with a
 * size cap. upload and download first call copies to find existing files with the same name.
 * upload replaces them with a fresh copy, and download fetches the newest one into a local file.
 */
package fr.dorberia.android.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

class DriveBackupStorage(private val accessToken: String) {
    /**
     * The reply's permissionId, with a fixed prefix, is passed through hash() and b64(). A blank
     * ID raises ACCOUNT instead.
     */
    fun account(): String {
        val response = request(
            "$API/about?fields=user%28permissionId%29"
        ) { it.response() }
        return response.getJSONObject("user").getString("permissionId").takeIf(String::isNotBlank)
            ?.let { "Dorberia Drive account v1/$it".toByteArray().hash().b64() }
            ?: throw DriveBackupFailure(DriveBackupFailure.Reason.ACCOUNT)
    }

    suspend fun upload(name: String, file: File) {
        // Existing copies are listed before the new upload so that they can be deleted once it has
        // succeeded.
        val copies = copies(name)
        val size = file.length()
        val body = json(
            "name" to name,
            "parents" to JSONArray(listOf(APP_DATA)),
            "mimeType" to MIME
        ).toBytes()
        // The first step of a resumable upload sends only the JSON metadata and declares the
        // content's type and byte length. Drive answers with a session URL in the Location header.
        val location = request("$UPLOAD/files?uploadType=resumable&fields=id%2Csize", "POST") { connection ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("X-Upload-Content-Type", MIME)
            connection.setRequestProperty("X-Upload-Content-Length", size.toString())
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            connection.success()
            connection.getHeaderField("Location") ?: throw IOException("Drive did not start the upload")
        }
        // The session URL goes through the same host check in request. The whole file is then sent
        // in one fixed-length PUT, and the reply's id and size are checked by copy.
        val uploaded = request(location, "PUT") { connection ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", MIME)
            connection.setFixedLengthStreamingMode(size)
            file.inputStream().use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        // request is inline, so this loop can check for coroutine cancellation
                        // between 128 KiB chunks. A cancellation still reaches the finally block
                        // that disconnects.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
            copy(connection.response())
        }
        // Drive's reported size must equal the local file length, or the old copies are kept.
        if (uploaded.size != size) throw IOException("Drive backup size mismatch")
        copies.forEach {
            coroutineContext.ensureActive()
            // The new file's own ID is skipped in case the listing already contained it.
            if (it.id != uploaded.id) {
                // Older copies are removed on a best-effort basis.
                try {
                    request("$API/files/${it.id}", "DELETE") { c -> c.success() }
                } catch (ignored: IOException) {
                }
            }
        }
    }

    suspend fun download(name: String, destination: File) {
        // copies is ordered newest first, so the most recently created backup is the one fetched.
        val backup = copies(name).firstOrNull() ?: throw DriveBackupFailure(DriveBackupFailure.Reason.MISSING)
        // A null parent directory counts as zero usable space, so the download is refused. A
        // zero-sized or over-limit backup is refused too.
        if (backup.size !in 1..DriveBackupArchive.FILE_LIMIT || backup.size > (destination.parentFile?.usableSpace ?: 0L)) {
            throw DriveBackupFailure(DriveBackupFailure.Reason.SIZE)
        }
        request("$API/files/${backup.id}?alt=media", "GET") { connection ->
            connection.success()
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var written = 0L
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        // Stops as soon as the stream runs past the announced size instead of
                        // writing the excess to disk.
                        if (written > backup.size) throw IOException("Drive backup size mismatch")
                        output.write(buffer, 0, read)
                    }
                    if (written != backup.size) throw IOException("Drive backup download was incomplete")
                }
            }
        }
    }

    private fun copies(name: String): List<Copy> {
        // The name pattern keeps quotes out of the Drive query string built below.
        check(Regex("""backup-[a-f0-9]{64}\.bv""").matches(name))
        val query = encode("name = '${name}' and trashed = false")
        val fields = encode("nextPageToken,files(id,size)")
        var page = ""
        val results = mutableListOf<Copy>()
        // The first request has an empty page suffix. Each later one appends the encoded
        // nextPageToken, and the loop ends when a reply carries no token.
        do {
            val response = request("$API/files?spaces=$APP_DATA&q=$query&orderBy=createdTime%20desc&fields=$fields&pageSize=100$page", "GET") { it.response() }
            results += response.array("files").map { copy(it) }
            val next = response.optString("nextPageToken")
            page = next.takeIf(String::isNotEmpty)?.let { "&pageToken=${encode(it)}" }.orEmpty()
        } while (page.isNotEmpty())
        return results
    }

    private fun copy(value: JSONObject): Copy {
        val id = value.getString("id")
        // IDs are later placed directly into URL paths, so only 1 to 256 URL-safe characters are
        // accepted.
        if (!Regex("""[A-Za-z0-9_-]{1,256}""").matches(id)) throw IOException("Invalid Drive file ID")
        return Copy(id, value.getLong("size"))
    }

    /**
     * Replies are capped at 128 KiB (131072 bytes) before being parsed as JSON.
     */
    private fun HttpURLConnection.response(): JSONObject {
        success()
        return JSONObject(inputStream.use { it.readLimited(1024 * 128).toString(Charsets.UTF_8) })
    }
    /**
     * Any non-2xx status fails. A 401 is reported as AUTHORIZE so that it can be told apart from
     * other rejections.
     */
    private fun HttpURLConnection.success() = if (responseCode !in 200..299) when (responseCode) {
        401 -> throw DriveBackupFailure(DriveBackupFailure.Reason.AUTHORIZE)
        else -> throw IOException("Drive request rejected ($responseCode)")
    } else Unit
    // Only plain HTTPS requests to the Google API host are allowed.
    private inline fun <T> request(endpoint: String, method: String = "GET", block: (HttpURLConnection) -> T): T {
        val url = URI(endpoint)
        check(url.scheme == "https" && url.host == "www.googleapis.com" && url.port == -1 && url.userInfo == null)
        val connection = url.toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 45_000
            // Redirects are not followed, so a reply cannot move the bearer token to another host.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            return block(connection)
        } finally { connection.disconnect() }
    }
    private fun InputStream.readLimited(limit: Int): ByteArray {
        // One extra byte is read beyond the limit to detect oversize input. With a limit of
        // 131072, reading 131073 bytes makes size exceed the limit, and the call throws.
        val buffer = ByteArray(limit + 1); var size = 0
        while (size < buffer.size) {
            val read = read(buffer, size, buffer.size - size)
            if (read < 0) break
            size += read
        }
        if (size > limit) throw IOException("Drive metadata is too large")
        return buffer.copyOf(size)
    }
    /**
     * URLEncoder uses form encoding, so spaces in the query become '+'.
     */
    private fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    private data class Copy(val id: String, val size: Long)

    companion object {
        private const val API = "https://www.googleapis.com/drive/v3"
        private const val APP_DATA = "appDataFolder"
        private const val MIME = "application/octet-stream"
        private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3"
    }
}

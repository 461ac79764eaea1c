/*
 * Describes an attachment by id, name, type identifier, size and SHA-256 digest. It maps type
 * identifiers to MIME types, splits the contents into fixed-size chunks, and converts to and from
 * JSON. fromJson builds an instance and then runs validate, so parsed references meet the same
 * limits. localCopy keeps every field except the id.
 */
package fr.dorberia.android.core

import android.webkit.MimeTypeMap
import org.json.JSONObject

data class AttachmentRef(
    val id: String,
    val name: String,
    val contentType: String,
    val size: Long,
    val sha256: ByteArray
) {
    // Number of CHUNK_BYTES-sized chunks needed to hold the contents
    val count: Int get() = if (size == 0L) 0 else ((size - 1) / CHUNK_BYTES + 1).toInt()

    /**
     * Tries the type-identifier table first, then the lowercased text after the last dot of the
     * name (empty when there is no dot), then a generic binary type.
     */
    val mimeType: String
        get() = mimeByType[contentType]
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    internal fun validate() {
        uuid(id)
        // Size must lie in 0..MAX_BYTES and the digest must be exactly 32 bytes.
        checkPacket(0 <= size && size <= MAX_BYTES && sha256.size == 32 && validName(name))
        checkPacket(contentType.length in 1..128 && typeCharacters.matches(contentType))
    }

    /**
     * Digests are compared by contents, because the generated data class equals compares ByteArray
     * references.
     */
    internal fun sameContents(other: AttachmentRef) =
        id == other.id &&
            name == other.name &&
            contentType == other.contentType &&
            size == other.size &&
            sha256.contentEquals(other.sha256)

    internal fun localCopy() = copy(id = uid())

    // Byte length of the chunk at the given index; the last one may be shorter
    internal fun length(index: Int): Int {
        checkPacket(index in 0 until count)
        // For size 204800, count is 2, and index 1 yields 204800 - 196608 = 8192.
        return minOf(CHUNK_BYTES.toLong(), size - index.toLong() * CHUNK_BYTES).toInt()
    }

    internal fun toJson() =
        json(
            "id" to id,
            "name" to name,
            "contentType" to contentType,
            "size" to size,
            "sha256" to sha256.b64()
        )

    companion object {
        const val CHUNK_BYTES = 192 * 1024
        const val MAX_BYTES = 128L * 1024 * 1024
        private val typeCharacters = Regex("[A-Za-z0-9._-]+")
        // Rejects blank names, . and .., names over 255 UTF-8 bytes, and any slash, backslash or
        // control character.
        internal fun validName(name: String) =
            name.isNotBlank() &&
                name != "." &&
                name != ".." &&
                name.toByteArray(Charsets.UTF_8).size <= 255 &&
                name.none { it == '/' || it == '\\' || Character.isISOControl(it) }
        // Reverse lookup of the table; a null or unlisted MIME type yields public.data.
        internal fun typeForMime(mime: String?) =
            mimeByType.entries.firstOrNull { it.value == mime }?.key ?: "public.data"
        private val mimeByType = mapOf(
            "public.jpeg" to "image/jpeg",
            "public.png" to "image/png",
            "com.compuserve.gif" to "image/gif",
            "org.webmproject.webp" to "image/webp",
            "public.heic" to "image/heic",
            "public.heif" to "image/heif",
            "public.mpeg-4" to "video/mp4",
            "com.apple.quicktime-movie" to "video/quicktime",
            "public.mpeg-4-audio" to "audio/mp4",
            "public.aac-audio" to "audio/aac",
            "public.mp3" to "audio/mpeg",
            "com.adobe.pdf" to "application/pdf",
            "public.plain-text" to "text/plain",
            "public.zip-archive" to "application/zip"
        )
        // Validate runs on the new instance before it is returned.
        internal fun fromJson(value: JSONObject) = value.run {
            AttachmentRef(
                uuid(getString("id")),
                getString("name"),
                getString("contentType"),
                getLong("size"),
                getData("sha256", 32)
            ).apply(AttachmentRef::validate)
        }
    }
}

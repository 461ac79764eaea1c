package fr.dorberia.android.core

import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Returns the first built client rendezvous circuit for host that has waited at least 30 seconds,
 * or null.
 */
internal fun stalledRendezvousCircuit(
    circuits: List<String>,
    host: String,
    now: Instant,
): String? {
    val query = "REND_QUERY=${host.removeSuffix(".onion")}"
    return circuits.firstNotNullOfOrNull { line ->
        val fields = line.split(' ')
        // Lines without a numeric id or a parsable TIME_CREATED are skipped.
        val id = fields.firstOrNull()?.toUIntOrNull() ?: return@firstNotNullOfOrNull null
        val onion = fields.getOrNull(1) == "BUILT" &&
            "PURPOSE=HS_CLIENT_REND" in fields &&
            "HS_STATE=HSCR_ESTABLISHED_WAITING" in fields &&
            (query in fields || "$query.onion" in fields)
        val created = fields.firstOrNull { it.startsWith("TIME_CREATED=") }
            ?.substringAfter('=')
            ?.let {
                try {
                    // The time carries no zone, so Z makes it parse as UTC.
                    Instant.parse("${it}Z")
                } catch (_: DateTimeParseException) {
                    null
                }
            }
            ?: return@firstNotNullOfOrNull null
        if (onion && created <= now.minusSeconds(30L)) {
            id.toString()
        } else null
    }
}

/*
 * Fixed set of stickers, each sent as its lowercased constant name. fromWire maps that name back
 * and throws RejectedPacket when no constant matches, so renaming a constant changes its wire
 * name.
 */
package fr.dorberia.android.core

enum class DorberiaSticker {
    ENVELOPE,
    COURIER,
    ILLUSIONIST,
    INSPECTOR,
    WOLF,
    WEASEL,
    ;

    internal fun wireName(): String = name.lowercase()

    companion object {
        fun fromWire(value: String): DorberiaSticker =
            entries.firstOrNull { it.wireName() == value } ?: throw RejectedPacket()
    }
}

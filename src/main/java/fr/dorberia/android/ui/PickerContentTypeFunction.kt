package fr.dorberia.android.ui

import fr.dorberia.android.core.DorberiaThread

// Maps a lazy list index to the content type of the thread at that position.
class PickerContentTypeFunction(
    private val contentType: (DorberiaThread) -> Any?,
    private val items: List<DorberiaThread>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

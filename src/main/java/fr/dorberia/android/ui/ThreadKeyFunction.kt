package fr.dorberia.android.ui

import fr.dorberia.android.core.DorberiaThread

// Maps a lazy list index to the key of the thread at that position.
class ThreadKeyFunction(
    private val key: (DorberiaThread) -> Any,
    private val items: List<DorberiaThread>,
) : (Int) -> Any {
    /**
     * items must be the list the lazy list was sized from.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

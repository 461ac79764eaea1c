package fr.dorberia.android.ui

// Item-key `(Int) -> Any` as a named class: maps an item index to the key of
// the item at that index.
internal class ThreadItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items; keys must be unique across items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}

package fr.dorberia.android.ui

// Item-content-type `(Int) -> Any?` as a named class (see ThreadItemKeyFunction).
internal class ThreadItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The lookup happens at call time, so items must still hold index i.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}

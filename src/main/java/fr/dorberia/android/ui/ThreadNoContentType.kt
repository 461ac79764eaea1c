package fr.dorberia.android.ui

// Content type used for every inbox row: none.
object ThreadNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

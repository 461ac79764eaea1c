package fr.dorberia.android.ui

// Default item content type for the lazy list: null for every item.
internal object ThreadItemNoContentType : (Any?) -> Nothing? {
    /**
     * With null for every item, all items share one content type for slot reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package fr.dorberia.android.core

/** Which side of a call this device is on. */
enum class CallRole(val code: Byte) {
    /**
     * These codes feed the record key labels, so changing them changes every key.
     */
    CALLER(1), CALLEE(2);

    val remote get() = if (this == CALLER) CALLEE else CALLER
}

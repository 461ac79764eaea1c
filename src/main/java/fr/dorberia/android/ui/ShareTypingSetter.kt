package fr.dorberia.android.ui

import fr.dorberia.android.core.DorberiaStore
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to DorberiaStore.setShareTyping as a one-argument function. "(Z)V" means it takes
 * a boolean and returns nothing.
 */
internal class ShareTypingSetter(
    receiver: DorberiaStore,
) : FunctionReferenceImpl(
        1,
        receiver,
        DorberiaStore::class.java,
        "setShareTyping",
        "setShareTyping(Z)V",
        0,
    ),
    Function1<Boolean, Any?> {
    override fun invoke(value: Boolean) {
        (receiver as DorberiaStore).setShareTyping(value)
    }
}

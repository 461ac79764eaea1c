/*
 * Binds UiPreferences.setAnimationsEnabled to one preferences object as a (Boolean) -> Any?
 * function, so it can be passed wherever such a callback is expected.
 */
package fr.dorberia.android.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AnimationsEnabledSetter(
    receiver: UiPreferences,
) : FunctionReferenceImpl(
        1,
        receiver,
        UiPreferences::class.java,
        "setAnimationsEnabled",
        "setAnimationsEnabled(Z)V",
        0,
    ),
    Function1<Boolean, Any?> {
    /**
     * Casts the stored receiver back to UiPreferences before forwarding the value.
     */
    override fun invoke(value: Boolean) {
        (receiver as UiPreferences).setAnimationsEnabled(value)
    }
}

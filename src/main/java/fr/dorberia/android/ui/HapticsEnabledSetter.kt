/*
 * Binds UiPreferences.setHapticsEnabled to one preferences object as a (Boolean) -> Any? function,
 * so it can be passed as a setting callback.
 */
package fr.dorberia.android.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HapticsEnabledSetter(
    receiver: UiPreferences,
) : FunctionReferenceImpl(
        1,
        receiver,
        UiPreferences::class.java,
        "setHapticsEnabled",
        "setHapticsEnabled(Z)V",
        0,
    ),
    Function1<Boolean, Any?> {
    /**
     * Forwards the toggle to the bound receiver.
     */
    override fun invoke(value: Boolean) {
        (receiver as UiPreferences).setHapticsEnabled(value)
    }
}

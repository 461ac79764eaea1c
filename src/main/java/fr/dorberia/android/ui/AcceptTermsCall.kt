/*
 * Wraps the store's terms acceptance in a no-argument callback object that can be passed around.
 */
package fr.dorberia.android.ui

import fr.dorberia.android.core.DorberiaStore

internal class AcceptTermsCall(private val store: DorberiaStore) : () -> Unit {
    override fun invoke() = store.acceptTerms()
}

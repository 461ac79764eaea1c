/*
 * Private callback that saves a profile together with its revision number through the store.
 */
package fr.dorberia.android.ui

import fr.dorberia.android.core.DorberiaStore

private class SaveProfileAction(private val store: DorberiaStore) : (String, Int) -> Unit {
    override fun invoke(profile: String, revision: Int) = store.saveProfile(profile, revision)
}

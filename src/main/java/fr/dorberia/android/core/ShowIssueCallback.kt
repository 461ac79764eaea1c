/*
 * Exposes the store's issue display as a plain callback taking the issue code.
 */
package fr.dorberia.android.core

internal class ShowIssueCallback(private val store: DorberiaStore) : (String) -> Unit { override fun invoke(code: String) { store.showIssue(code) } }

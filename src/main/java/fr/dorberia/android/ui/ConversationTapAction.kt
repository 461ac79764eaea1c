/*
 * Click handler that runs the tap callback first, then opens the conversation for the held
 * thread's id.
 */
package fr.dorberia.android.ui

import fr.dorberia.android.core.DorberiaThread

internal class ConversationTapAction(
    private val tap: () -> Unit,
    private val openConversation: (String) -> Unit,
    private val thread: DorberiaThread,
) : () -> Unit {
    override fun invoke() {
        tap()
        openConversation(thread.id)
    }
}

/*
 * Click handler that closes the contact picker by setting its flag to false, then opens the chosen
 * thread's conversation.
 */
package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState
import fr.dorberia.android.core.DorberiaThread

internal class PickContactAction(
    private val openConversation: (String) -> Unit,
    private val thread: DorberiaThread,
    private val pickContact: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pickContact.value = false
        openConversation(thread.id)
    }
}

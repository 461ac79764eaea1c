/*
 * Renders one contact picker row: takes the thread at the lazy list index and shows it as an
 * invite row whose click closes the picker and opens it.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import fr.dorberia.android.core.DorberiaThread

class PickerThreadItem(
    private val items: List<DorberiaThread>,
    private val openConversation: (String) -> Unit,
    private val pickContact: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]
        // Keyed on the callback and thread, so the handler is rebuilt only when either changes.
        val onClick = remember(openConversation, thread) {
            PickContactAction(openConversation, thread, pickContact)
        }
        InviteRow(thread, onClick)
    }
}

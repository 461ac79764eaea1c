/*
 * Renders one inbox row: takes the thread at the lazy list index, which must lie within items, and
 * shows it with a click handler that taps then opens it.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DorberiaThread

class ThreadRowItem(
    private val items: List<DorberiaThread>,
    private val store: DorberiaStore,
    private val tap: () -> Unit,
    private val openConversation: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]
        // Keyed on both callbacks and the thread, so recomposition reuses the same handler until
        // any of them changes.
        val onClick = remember(tap, openConversation, thread) {
            ConversationTapAction(tap, openConversation, thread)
        }
        ConversationRow(thread, store, onClick)
    }
}

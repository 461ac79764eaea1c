package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState
import fr.dorberia.android.core.DorberiaMessage

// React-to-message action `() -> Unit` as a named class: marks the message as
// the reaction target.
internal class ReactAction(
    private val tap: () -> Unit,
    private val message: DorberiaMessage,
    private val reactTo: MutableState<DorberiaMessage?>,
) : () -> Unit {
    override fun invoke() {
        tap()
        // The whole message is stored, not its id, replacing any previous target.
        reactTo.value = message
    }
}

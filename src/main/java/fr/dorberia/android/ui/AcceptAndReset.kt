package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaProfile
import fr.dorberia.android.core.DorberiaStore
import java.util.concurrent.CancellationException

// Success carries the displayed name out of the modal and clears the state
// hosted by the caller; failure reports an error and leaves the rest as it is.
// The accepting flag is cleared either way.
internal suspend fun acceptAndReset(
    store: DorberiaStore,
    selection: String,
    candidate: DorberiaProfile,
    queuedName: MutableState<String?>,
    reviewed: MutableState<DorberiaProfile?>,
    link: MutableState<String?>,
    waiting: MutableState<Boolean>,
    reviewError: MutableState<Int?>,
    accepting: MutableState<Boolean>,
) {
    // The reset steps run only after acceptInvitation returns, so a failed accept keeps the
    // review, link and waiting state.
    try {
        store.acceptInvitation(selection)
        queuedName.value = candidate.name
        reviewed.value = null
        link.value = ""
        waiting.value = false
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        reviewError.value = R.string.invite_accept_failure
    } finally {
        accepting.value = false
    }
}

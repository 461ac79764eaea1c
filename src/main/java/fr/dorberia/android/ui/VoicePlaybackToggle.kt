package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState
import fr.dorberia.android.core.AttachmentRef

// Sets the attachment being played, as a named `(AttachmentRef) -> Unit` class.
internal class VoicePlaybackToggle(private val playing: MutableState<AttachmentRef?>) :
    (AttachmentRef) -> Unit {
    override fun invoke(it: AttachmentRef) {
        // This replaces whatever was playing; there is a single slot, not a queue. A second tap on
        // the playing attachment stops it.
        playing.value = if (playing.value == it) null else it
    }
}

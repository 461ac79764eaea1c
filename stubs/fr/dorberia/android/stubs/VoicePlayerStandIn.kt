// Stand-in for the media player's decoding, which Robolectric lacks: its MediaPlayer shadow plays only the sources it
// was told about. This shadow tells it each MediaDataSource's real duration, counted from the ADTS frames of the AAC
// voice file that the app hands it, so that playback prepares, starts and completes at that duration. Installed for
// every Robolectric run by the shadows= line of src/test/resources/robolectric.properties.
package fr.dorberia.android.stubs

import android.media.MediaDataSource
import android.media.MediaPlayer
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

private val ADTS_RATES = intArrayOf(96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050, 16_000, 12_000, 11_025, 8_000, 7_350)

@Implements(MediaPlayer::class)
class ShadowVoicePlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(source: MediaDataSource) {
        addMediaInfo(DataSource.toDataSource(source), MediaInfo(adtsMillis(source), 0))
        super.setDataSource(source)
    }
}

/** Each ADTS header gives its frame's length, its sampling rate and its number of 1024-sample blocks. */
private fun adtsMillis(source: MediaDataSource): Int {
    val header = ByteArray(7)
    var position = 0L
    var millis = 0.0
    while (position < source.size) {
        if (source.readAt(position, header, 0, 7) != 7) throw IOException("truncated ADTS header at $position")
        val bytes = header.map { it.toInt() and 0xFF }
        val length = ((bytes[3] and 0x03) shl 11) or (bytes[4] shl 3) or (bytes[5] shr 5)
        val rate = ADTS_RATES.getOrNull((bytes[2] shr 2) and 0x0F)
        if (bytes[0] != 0xFF || bytes[1] and 0xF0 != 0xF0 || length < 7 || rate == null) throw IOException("no ADTS frame at $position")
        millis += ((bytes[6] and 0x03) + 1) * 1024 * 1000.0 / rate
        position += length
    }
    return millis.toInt()
}

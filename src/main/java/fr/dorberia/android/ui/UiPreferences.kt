/*
 * Holds interface toggles, earned milestone bits and a chosen shortcut as Compose state, read from
 * shared preferences at construction. Each setter updates the state first, then queues the same
 * key's write with apply. Earning milestones raises the stamp count that selectShortcut checks
 * before accepting a thread.
 */
package fr.dorberia.android.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Local interface preferences, kept in private shared preferences. */
class UiPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("dorberia_ui", Context.MODE_PRIVATE)
    var haptics by mutableStateOf(prefs.getBoolean("haptics", true)); private set
    var animations by mutableStateOf(prefs.getBoolean("animations", true)); private set
    var previews by mutableStateOf(prefs.getBoolean("previews", true)); private set

    /** Earned milestone stamps, one bit per index. */
    private var milestones by mutableIntStateOf(prefs.getInt("stamps", 0))
    /**
     * Counts set bits; 0b1011 (stamps 0, 1 and 3) gives 3, enough to unlock the shortcut.
     */
    val stampCount: Int get() = Integer.bitCount(milestones)
    val shortcutUnlocked: Boolean get() = stampCount >= 3
    var shortcut by mutableStateOf<String?>(prefs.getString("shortcut", null)); private set

    fun setHapticsEnabled(value: Boolean) {
        haptics = value
        prefs.edit().putBoolean("haptics", value).apply()
    }

    fun setAnimationsEnabled(value: Boolean) {
        animations = value
        prefs.edit().putBoolean("animations", value).apply()
    }

    fun setPreviewsEnabled(value: Boolean) {
        previews = value
        prefs.edit().putBoolean("previews", value).apply()
    }

    fun earn(index: Int) {
        // Only the low five bits of index count for an Int shift, so index 33 sets bit 1.
        val next = milestones or (1 shl index)
        if (next != milestones) {
            milestones = next
            prefs.edit().putInt("stamps", next).apply()
        }
    }

    fun selectShortcut(thread: String?) {
        // Null clears the shortcut even while locked; any other value needs at least three stamps.
        if (thread != null && !shortcutUnlocked) return
        shortcut = thread
        prefs.edit().putString("shortcut", thread).apply()
    }
}

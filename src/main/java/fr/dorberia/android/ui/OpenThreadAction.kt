/*
 * Callback that opens a thread by handing openThread setters that write the selected thread and
 * the current screen into Compose state.
 */
package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState

internal class OpenThreadAction(
    private val preferences: UiPreferences,
    private val selected: MutableState<String?>,
    private val screen: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(thread: String) = openThread(preferences, { selected.value = it }, { screen.value = it }, thread)
}

/*
 * Lays out a thread's title row: a 34 dp avatar, a 10 dp gap, then the title on a single line.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorberia.android.core.DorberiaThread

internal class ThreadTitleContent(private val thread: DorberiaThread) {
    @Composable
    fun RowScope.invoke() {
        Avatar(thread.avatar, 34.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the title the row's width left after the avatar and gap.
        Text(threadTitle(thread), modifier = Modifier.weight(1f), maxLines = 1)
    }
}

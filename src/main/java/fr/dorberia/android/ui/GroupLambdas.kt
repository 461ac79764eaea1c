/*
 * Holds four composable slot lambdas for the group screen. Each is created once when the object
 * initializes and is handed out by a getter, so every call returns the same instance. Texts
 * resolve through stringResource at composition time, so they follow the current locale.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import fr.dorberia.android.R

// Composable lambdas shared by the group screen.
internal object GroupLambdas {
    /**
     * The RowScope receiver matches Material3 button content slots.
     */
    private val createGroupButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_group))
    }

    private val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    private val newGroupTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.new_group))
    }

    private val groupNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.group_name))
    }

    fun createGroupButtonContent(): @Composable RowScope.() -> Unit = createGroupButton

    fun newGroupTitleContent(): @Composable () -> Unit = newGroupTitle

    fun groupNameLabelContent(): @Composable () -> Unit = groupNameLabel

    fun cancelButtonContent(): @Composable RowScope.() -> Unit = cancelButton
}

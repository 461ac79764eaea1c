/*
 * Supplies the inbox screen's composable slot lambdas through eleven private vals. Each is built
 * once with the singleton and returned by a matching getter, so callers get the same instance on
 * every call. Three take a RowScope receiver for button content, and the rest fit plain slots such
 * as titles, placeholders and icons. Strings resolve at composition time.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import fr.dorberia.android.R

// Composable lambdas shared by the inbox screen.
internal object InboxLambdas {
    private val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.search))
    }

    /**
     * This is the text-only counterpart of addContactButton and shares its string.
     */
    private val addContactTextButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_contact))
    }

    /**
     * The tint is fixed to black rather than taken from the theme, and the description makes the
     * icon readable to accessibility services.
     */
    private val composeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.compose), tint = Color.Black)
    }

    /**
     * Lays out a 16 dp icon, a 5 dp spacer, then the label, left to right inside the button's row.
     * The null description leaves the icon decorative, so the label is what accessibility services
     * read.
     */
    private val addContactButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp))
        Text(stringResource(R.string.add_contact))
    }

    private val notesToSelfText: @Composable () -> Unit = {
        Text(stringResource(R.string.notes_to_self))
    }

    /**
     * A null description marks the icon as decorative.
     */
    private val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    private val pickContactTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.pick_contact))
    }

    /**
     * Unlike composeIcon, this icon is tinted with ivory instead of black.
     */
    private val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings), tint = ivory)
    }

    private val newMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.new_message))
    }

    private val newGroupText: @Composable () -> Unit = {
        Text(stringResource(R.string.new_group))
    }

    private val cancelTextButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * The getters only expose the stored vals, and none builds a new lambda.
     */
    fun addContactButtonContent(): @Composable RowScope.() -> Unit = addContactButton

    fun notesToSelfContent(): @Composable () -> Unit = notesToSelfText

    fun composeIconContent(): @Composable () -> Unit = composeIcon

    fun addContactTextButtonContent(): @Composable RowScope.() -> Unit = addContactTextButton

    fun searchPlaceholderContent(): @Composable () -> Unit = searchPlaceholder

    fun searchIconContent(): @Composable () -> Unit = searchIcon

    fun pickContactTitleContent(): @Composable () -> Unit = pickContactTitle

    fun settingsIconContent(): @Composable () -> Unit = settingsIcon

    fun newMessageContent(): @Composable () -> Unit = newMessageText

    fun newGroupContent(): @Composable () -> Unit = newGroupText

    fun cancelTextButtonContent(): @Composable RowScope.() -> Unit = cancelTextButton
}

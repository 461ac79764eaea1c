/*
 * Shows a dialog where the user names a new group and ticks its members from the contact list,
 * then passes the name and the chosen ids to create. The typed name and the selected id set are
 * the only state, and both are kept with remember. On every recomposition the name goes through
 * normalizedMessage and is checked again. Confirm is enabled only when that name is non-empty and
 * valid and at least two contacts are chosen. Selection stops at sixteen members.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaThread

@Composable
fun GroupComposer(
    contacts: List<DorberiaThread>,
    close: () -> Unit,
    create: (String, Set<String>) -> Unit
) {
    val tap = haptic()
    var name by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // The validity check and the create call both use this normalized form, not the raw text.
    val visibleName = normalizedMessage(name)
    // The size limit counts UTF-8 bytes, while the field's limit counts chars. For example, 51
    // copies of é is 51 chars but 102 bytes, so that name is marked invalid even though the field
    // accepts it.
    val invalidName = visibleName.toByteArray(Charsets.UTF_8).size > 100 ||
        visibleName.any(Character::isISOControl)
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(
                onClick = {
                    tap()
                    create(visibleName, selected)
                },
                enabled = visibleName.isNotEmpty() && !invalidName && selected.size >= 2
            ) {
                Text(stringResource(R.string.create_group))
            }
        },
        dismissButton = {
            TextButton(onClick = close) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.new_group))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Any edit that would go past 100 chars is dropped whole and the old value stays.
                // A long paste is therefore ignored rather than cut short. The error state covers
                // both the byte limit and control characters.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 100) name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.group_name)) },
                    isError = invalidName,
                    singleLine = true
                )
                // With fewer than two contacts, confirm can never become enabled, so the hint
                // explains why.
                Text(
                    stringResource(
                        if (contacts.size >= 2) R.string.choose_group_members
                        else R.string.need_group_contacts
                    ),
                    color = muted
                )
                // The height cap keeps a long contact list scrolling inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 325.dp)) {
                    // Keying rows by id means each contact's id must be unique within the list.
                    items(contacts, key = { it.id }) { contact ->
                        val checked = contact.id in selected
                        // When sixteen contacts are selected, unticked rows are disabled, but
                        // ticked rows can still be cleared.
                        val enabled = checked || selected.size < 16
                        // The whole row handles the toggle, so the Checkbox below only shows the
                        // state and has no handler of its own.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .toggleable(
                                    value = checked,
                                    enabled = enabled,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        tap()
                                        selected = if (checked) selected - contact.id
                                        else selected + contact.id
                                    }
                                )
                                .padding(horizontal = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Avatar(contact.avatar, 34.dp)
                            Text(contact.title, modifier = Modifier.weight(1f), maxLines = 2)
                            Checkbox(checked = checked, onCheckedChange = null)
                        }
                    }
                }
            }
        }
    )
}

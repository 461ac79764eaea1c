/*
 * Pairs a Drive backup action with a code, empty by default.
 */
package fr.dorberia.android.ui

import fr.dorberia.android.core.DriveConversationBackup

internal data class DriveAction(val action: DriveConversationBackup.Action, val code: String = "")

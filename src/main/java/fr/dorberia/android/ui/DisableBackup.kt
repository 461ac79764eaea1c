/*
 * Suspending shortcut that turns off conversation backup through the given backup object.
 */
package fr.dorberia.android.ui

import fr.dorberia.android.core.DriveConversationBackup

internal suspend fun disableBackup(backup: DriveConversationBackup) = backup.disable()

/*
 * Renders a link's invitation bitmap, yielding null whenever generation throws.
 */
package fr.dorberia.android.ui

import android.graphics.Bitmap

internal suspend fun invitationQrBitmap(link: String): Bitmap? =
    runCatching {
        invitationBitmap(link)
    }.getOrNull()

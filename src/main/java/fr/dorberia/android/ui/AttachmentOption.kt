/*
 * Lists the attachment choices, each carrying the string resource shown as its label.
 */
package fr.dorberia.android.ui

import androidx.annotation.StringRes
import fr.dorberia.android.R

enum class AttachmentOption(@StringRes val label: Int) {
    MEDIA(R.string.attachment_gallery),
    FILE(R.string.attachment_document),
    GIF(R.string.attachment_gif),
    STICKER(R.string.attachment_dorberia_stickers),
}

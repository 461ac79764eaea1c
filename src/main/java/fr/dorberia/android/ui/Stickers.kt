/*
 * Shows a dialog where the user picks a sticker, and maps each DorberiaSticker to its drawable and
 * localized title. StickerSheet lays out one clickable card per enum entry, each drawing
 * StickerArt, which takes its image description from stickerTitle. Both when expressions are
 * exhaustive over the enum, so a new entry fails to compile until it gets a branch in each.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaSticker

@Composable
fun StickerSheet(select: (DorberiaSticker) -> Unit, close: () -> Unit) {
    val haptic = haptic()
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text(stringResource(R.string.close)) } },
        title = { Text(stringResource(R.string.stickers)) },
        text = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Cards appear in the enum's declaration order and wrap onto new rows when the
                // dialog width runs out.
                DorberiaSticker.entries.forEach { sticker ->
                    Surface(
                        onClick = remember(haptic, select, sticker) { { haptic(); select(sticker) } },
                        shape = card,
                        color = ink,
                        border = BorderStroke(1.dp, outline),
                    ) { StickerArt(sticker, 68.dp) }
                }
            }
        },
    )
}

@Composable
fun StickerArt(sticker: DorberiaSticker, size: Dp) {
    // Crop fills the whole square, cutting off any overflow.
    Image(
        painterResource(
            when (sticker) {
                // ENVELOPE draws ink_envelope rather than a sticker_ drawable.
                DorberiaSticker.ENVELOPE -> R.drawable.ink_envelope
                DorberiaSticker.COURIER -> R.drawable.sticker_courier
                DorberiaSticker.ILLUSIONIST -> R.drawable.sticker_illusionist
                DorberiaSticker.INSPECTOR -> R.drawable.sticker_inspector
                DorberiaSticker.WOLF -> R.drawable.sticker_wolf
                DorberiaSticker.WEASEL -> R.drawable.sticker_weasel
            }
        ),
        stickerTitle(sticker),
        Modifier.size(size).clip(RoundedCornerShape(size * 0.21f)),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Composable because stringResource reads the current locale's resources.
 */
@Composable
fun stickerTitle(sticker: DorberiaSticker) = stringResource(
    when (sticker) {
        DorberiaSticker.ENVELOPE -> R.string.sticker_envelope
        DorberiaSticker.COURIER -> R.string.sticker_courier
        DorberiaSticker.ILLUSIONIST -> R.string.sticker_illusionist
        DorberiaSticker.INSPECTOR -> R.string.sticker_inspector
        DorberiaSticker.WOLF -> R.string.sticker_wolf
        DorberiaSticker.WEASEL -> R.string.sticker_weasel
    }
)

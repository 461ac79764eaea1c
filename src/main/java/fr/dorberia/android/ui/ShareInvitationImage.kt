/*
 * Shares an invitation card through the system chooser by writing the bitmap to a file off the
 * main thread, exposing it as a content URI and attaching it to an ACTION_SEND intent.
 */
package fr.dorberia.android.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A failure to store or hand off the card is reported through onError; the
// sharing flag is cleared either way.
internal suspend fun shareInvitationImage(
    context: Context,
    title: String,
    onError: () -> Unit,
    image: Bitmap,
    sharing: MutableState<Boolean>,
) {
    try {
        // Only the file write runs on Dispatchers.IO; the intent work resumes on the caller's
        // dispatcher.
        val file = withContext(Dispatchers.IO) { storeSharingImage(context, image) }
        // The authority is the package name plus ".share", and getUriForFile throws if no provider
        // declares it.
        val uri =
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.share",
                file,
            )
        val send =
            Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting ClipData as well lets the read grant reach the receiving app.
                clipData = ClipData.newUri(context.contentResolver, title, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        context.startActivity(Intent.createChooser(send, title))
    } catch (error: CancellationException) {
        // Rethrown so that cancellation isn't reported as a share failure.
        throw error
    } catch (_: Exception) {
        onError()
    } finally {
        sharing.value = false
    }
}

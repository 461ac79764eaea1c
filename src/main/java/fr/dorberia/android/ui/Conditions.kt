/*
 * Two composables: a terms gate whose scrollable text sits above a full-width accept button, and
 * an abuse-report dialog that tries to open a mail app addressed to a moderation contact. The gate
 * reports acceptance only through its accept callback, after calling the haptic callback. The
 * dialog keeps one remembered flag that switches its body text to a fallback message once
 * launching the mail activity fails.
 */
package fr.dorberia.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.dorberia.android.R

@Composable
fun ConditionsScreen(accept: () -> Unit) {
    val haptic = haptic()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The inner column takes the remaining height through weight(1f) and scrolls, so long
        // terms text never pushes the accept button off screen.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SectionTitle(stringResource(R.string.terms))
            Text(stringResource(R.string.terms_gate_body), color = muted)
            ExternalLink(R.string.terms_read, "https://app.example/conditions/")
        }
        // The button lies outside the scrolling column, so it stays visible while the text
        // scrolls; haptic runs before accept.
        Button(
            onClick = { haptic(); accept() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp).heightIn(min = 48.dp),
            shape = card
        ) { Text(stringResource(R.string.terms_accept)) }
    }
}

@Composable
fun ReportAbuseDialog(dismiss: () -> Unit) {
    val context = LocalContext.current
    val haptic = haptic()
    // Remembered across recompositions; once set to true nothing here resets it, and both body
    // strings receive the address as a format argument.
    var missingEmailApp by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton({
                haptic()
                try {
                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@moderation.example", null)))
                    // Dismissal happens only after startActivity returns without throwing, so a
                    // failure keeps the dialog open to show the fallback text.
                    dismiss()
                } catch (_: ActivityNotFoundException) {
                    // No mail app: show the address in the dialog instead
                    missingEmailApp = true
                } catch (_: SecurityException) {
                    // Handled like a missing mail app: the dialog stays open and switches to the
                    // fallback text.
                    missingEmailApp = true
                }
            }) { Text(stringResource(R.string.report_open_email)) }
        },
        dismissButton = { TextButton(dismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.report_abuse)) },
        text = { Text(stringResource(if (missingEmailApp) R.string.report_missing_email else R.string.report_description, "contact@moderation.example")) }
    )
}

package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R

/**
 * Unlike the others, this one has no RowScope receiver, so it fits slots typed as a plain
 * composable lambda.
 */
val inviteFieldLabel: @Composable (() -> Unit)
	get() = inviteFieldText

/**
 * The RowScope receiver lets these fill row-scoped content slots.
 */
val copyLinkLabel: @Composable RowScope.() -> Unit
	get() = copyLinkText

val shareLinkLabel: @Composable RowScope.() -> Unit
	get() = shareLinkText

val shareQrLabel: @Composable RowScope.() -> Unit
	get() = shareQrText

val cancelInvitationLabel: @Composable RowScope.() -> Unit
	get() = cancelInvitationText

val createInvitationLabel: @Composable RowScope.() -> Unit
	get() = createInvitationText

val anotherLinkLabel: @Composable RowScope.() -> Unit
	get() = anotherLinkText

val acceptInvitationLabel: @Composable RowScope.() -> Unit
	get() = acceptInvitationText

val verifyLinkLabel: @Composable RowScope.() -> Unit
	get() = verifyLinkText

/**
 * Kept in a top-level val so every recomposition passes the same lambda instance, letting the
 * receiving composable see an unchanged parameter and skip. The string resource is read during
 * composition, so a configuration change re-resolves the text.
 */
private val inviteFieldText: @Composable (() -> Unit) = @Composable {
	Text(stringResource(R.string.invite_field))
}

private val copyLinkText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.copy_link))
}

private val shareLinkText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.share_link))
}

private val shareQrText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.share_qr))
}

private val cancelInvitationText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.invitation_cancel))
}

private val createInvitationText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.invitation_create))
}

private val anotherLinkText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.another_link))
}

private val acceptInvitationText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.accept))
}

private val verifyLinkText: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.verify_link))
}

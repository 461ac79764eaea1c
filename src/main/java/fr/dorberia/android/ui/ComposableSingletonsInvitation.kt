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
val getLambda563960192App: @Composable (() -> Unit)
	get() = lambdaMinus563960192

/**
 * The RowScope receiver lets these fill row-scoped content slots.
 */
val getLambda2003816124App: @Composable RowScope.() -> Unit
	get() = lambdaMinus2003816124

val getLambda554760115App: @Composable RowScope.() -> Unit
	get() = lambdaMinus554760115

val getLambda1035385503App: @Composable RowScope.() -> Unit
	get() = lambda1035385503

val getLambda297017626App: @Composable RowScope.() -> Unit
	get() = lambda297017626

val getLambda1765921811App: @Composable RowScope.() -> Unit
	get() = lambdaMinus1765921811

val getLambda675685530App: @Composable RowScope.() -> Unit
	get() = lambda675685530

val getLambda1577669555App: @Composable RowScope.() -> Unit
	get() = lambdaMinus1577669555

val getLambda826741149App: @Composable RowScope.() -> Unit
	get() = lambdaMinus826741149

/**
 * Kept in a top-level val so every recomposition passes the same lambda instance, letting the
 * receiving composable see an unchanged parameter and skip. The string resource is read during
 * composition, so a configuration change re-resolves the text.
 */
private val lambdaMinus563960192: @Composable (() -> Unit) = @Composable {
	Text(stringResource(R.string.invite_field))
}

private val lambdaMinus2003816124: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.copy_link))
}

private val lambdaMinus554760115: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.share_link))
}

private val lambda1035385503: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.share_qr))
}

private val lambda297017626: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.invitation_cancel))
}

private val lambdaMinus1765921811: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.invitation_create))
}

private val lambda675685530: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.another_link))
}

private val lambdaMinus1577669555: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.accept))
}

private val lambdaMinus826741149: @Composable RowScope.() -> Unit = @Composable {
	Text(stringResource(R.string.verify_link))
}

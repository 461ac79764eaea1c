package fr.dorberia.android.core

/**
 * True only if networking is allowed and the app is in front or background delivery is on.
 */
internal class TorRunCondition : suspend (Boolean, Boolean, Boolean) -> Boolean { override suspend fun invoke(inFront: Boolean, background: Boolean, allowed: Boolean): Boolean = allowed && (inFront || background) }

package fr.dorberia.android.core

/**
 * True only if third holds and at least one of the others does.
 */
internal class CombineFlagsLambda : suspend (Boolean, Boolean, Boolean) -> Boolean { override suspend fun invoke(first: Boolean, second: Boolean, third: Boolean): Boolean = third && (first || second) }

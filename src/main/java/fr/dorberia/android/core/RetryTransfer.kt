/*
 * Open, so other exception types can subclass it; it carries no message.
 */
package fr.dorberia.android.core

open class RetryTransfer : Exception()

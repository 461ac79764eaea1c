/*
 * Lists the four stages a call can be in.
 */
package fr.dorberia.android.core

enum class CallStage { OUTGOING, INCOMING, CONNECTING, ACTIVE }

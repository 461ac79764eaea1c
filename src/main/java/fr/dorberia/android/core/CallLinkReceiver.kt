package fr.dorberia.android.core

/**
 * Returns false without calling the handler when none is set, the activity is inactive, or local
 * is null.
 */
internal class CallLinkReceiver(private val store: DorberiaStore) : suspend (CallOpening, TorMediaStream) -> Boolean { override suspend fun invoke(opening: CallOpening, stream: TorMediaStream): Boolean { val handler = store.incomingCallLinks ?: return false; if (!store.activity.value || store.local == null) return false; return handler(opening, stream) } }

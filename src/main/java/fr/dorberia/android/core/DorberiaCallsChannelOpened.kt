/*
 * Marks a channel as opened by setting the authenticated flag, then, under the mutex, moving the
 * channel from the session's opening set to its opened set.
 */
package fr.dorberia.android.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.withLock

internal suspend fun DorberiaCalls.markChannelOpened(authenticated: AtomicBoolean, active: DorberiaCalls.Session, opening: CallOpening) {
                        authenticated.set(true)
                        mutex.withLock {
                            // If the session was replaced meanwhile, this cancels rather than
                            // changing a stale session.
                            if (session !== active) throw CancellationException()
                            active.opening.remove(opening.channel)
                            active.opened += opening.channel
                        }
                    }

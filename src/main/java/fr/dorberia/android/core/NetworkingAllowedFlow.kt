package fr.dorberia.android.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of source, emitting one Boolean per state.
 */
internal class NetworkingAllowedFlow(private val source: Flow<DorberiaState>) : Flow<Boolean> { override suspend fun collect(collector: FlowCollector<Boolean>) { source.collect(NetworkingAllowedCollector(collector)) } }

package fr.dorberia.android.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * True needs a profile or waiting devices, an unrevoked device, and accepted terms.
 */
internal class NetworkingAllowedCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<DorberiaState> { override suspend fun emit(value: DorberiaState) { downstream.emit((value.profile != null || value.devices.waiting) && !value.devices.revoked && value.termsAccepted) } }

/*
 * Closes a connection from outside a view model instance. If cylinders were cut out, it first asks
 * the ECU to clear the cutout, ignoring failures.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.ElmTransport
import com.velmevex.consultdiag.protocol.NissanConsultProtocol

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun disconnectOnClear(
    hadCutouts: Boolean,
    activeProtocol: NissanConsultProtocol?,
    activeTransport: ElmTransport,
    activeProfile: VehicleProfile
) {
    if (hadCutouts && activeProtocol != null) {
        // This caps the restore at 5 s, so an unresponsive ECU cannot block the disconnect.
        withTimeoutOrNull(5_000) {
            runCatching { activeProtocol.setCylinderCutout(activeProfile, emptySet()) }
        }
    }
    try {
        activeTransport.disconnect()
    } catch (e: Exception) {
    }
}

/*
 * Reads ECU identifiers for the current profile, publishes them, then may auto-select a profile by
 * VIN.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun DiagnosticViewModel.loadEcuIdentifiersStep(protocol: NissanConsultProtocol) {
    val ids = protocol.readEcuIdentifiers(_vehicleProfile.value)
    _ecuIdInfo.value = ids
    maybeAutoSelectProfileByVin(ids.vin)
}

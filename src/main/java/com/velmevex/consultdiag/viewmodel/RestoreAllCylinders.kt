package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

/** Turns all cylinders back on. */
suspend fun DiagnosticViewModel.restoreAllCylinders(protocol: NissanConsultProtocol) {
    val profile = _vehicleProfile.value
    // An empty set means no cylinder is cut out.
    protocol.setCylinderCutout(profile, emptySet()).onSuccess { rpm ->
        _disabledCylinders.value = emptySet()
        if (rpm > 0) {
            // Only a positive rpm is stored, and the minimum restarts at the current rpm.
            _powerBalanceRpm    .value = rpm
            _powerBalanceMinRpm .value = rpm
        }
    }.onFailure { e ->
        // On failure the cut-out cylinders stay listed and the error becomes the status.
        _statusMessage.value = e.message
    }
}

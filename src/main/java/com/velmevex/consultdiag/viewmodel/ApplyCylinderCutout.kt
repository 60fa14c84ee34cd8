/*
 * Sends a cylinder cutout set to the ECU and mirrors the result into the view model: success
 * stores the new set and RPM readings, failure restores the previous set and posts the error
 * message.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun applyCylinderCutout(
    protocol: NissanConsultProtocol,
    model: DiagnosticViewModel,
    next: Set<Int>,
    wasEmpty: Boolean,
    previous: Set<Int>,
) {
    val result = protocol.setCylinderCutout(model._vehicleProfile.value, next)
    result.onSuccess { rpm ->
        model._disabledCylinders.value = next.toSet()
        // An RPM of zero or less leaves both RPM values as they were.
        if (rpm > 0) {
            model._powerBalanceRpm.value = rpm
            // Keep the lowest RPM seen unless this is the first cutout
            model._powerBalanceMinRpm.value =
                if (wasEmpty || model._powerBalanceMinRpm.value <= 0) {
                    rpm
                } else {
                    minOf(model._powerBalanceMinRpm.value, rpm)
                }
        }
    }
    result.onFailure { e ->
        model._disabledCylinders.value = previous
        model._statusMessage.value = e.message
    }
}

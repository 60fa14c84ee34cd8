/*
 * Sets the CVT engine braking level, then re-reads CVT data and publishes it with the
 * deterioration delta and the stored peak pressures.
 */
package com.velmevex.consultdiag.viewmodel

internal suspend fun DiagnosticViewModel.setCvtEngineBraking(
    proto: com.velmevex.consultdiag.protocol.NissanConsultProtocol,
    level: Int,
) {
    val cmdResult = proto.setCvtEngineBraking(_vehicleProfile.value, level)
    if (cmdResult.isSuccess) {
        val msg = cmdResult.getOrThrow()
        _statusMessage.value = msg
        val updated = proto.readCvtData(_vehicleProfile.value, _appSettings.value.speedSource)
        // The delta is counter growth since initialDetCounter, zero when that is null, and never
        // below 0. With a start of 120, a reading of 125 gives 5 and a reading of 118 gives 0.
        val delta = (updated.deteriorationCounter - (initialDetCounter ?: updated.deteriorationCounter)).coerceAtLeast(0)
        _cvtData.value = updated.copy(deteriorationDelta = delta, peakPrimaryPressureMpa = peakPriPress, peakSecondaryPressureMpa = peakSecPress)
    }
    cmdResult.exceptionOrNull()?.let { e -> _statusMessage.value = e.message }
}

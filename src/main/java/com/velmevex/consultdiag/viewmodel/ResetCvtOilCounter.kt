/*
 * After a successful reset, the freshly read counter becomes the new baseline in initialDetCounter
 * and the shown delta is set to zero, so later deltas count from the reset.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

/** Resets the CVT deterioration counter, then re-reads the CVT data keeping the stored pressure peaks. */
suspend fun DiagnosticViewModel.resetCvtOilCounter(protocol: NissanConsultProtocol) {
    // A failed reset only posts its message as the status: no re-read happens, and the old
    // baseline and CVT data stay as they were.
    protocol.resetCvtDeterioration(_vehicleProfile.value).fold(
        onSuccess = { msg ->
            _statusMessage.value = msg
            val fresh = protocol.readCvtData(
                _vehicleProfile.value,
                _appSettings.value.speedSource
            )
            initialDetCounter     = fresh.deteriorationCounter
            _cvtData.value = fresh.copy(deteriorationDelta = 0, peakPrimaryPressureMpa = peakPriPress, peakSecondaryPressureMpa = peakSecPress)
        },
        onFailure = { _statusMessage.value = it.message }
    )
}

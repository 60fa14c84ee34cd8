/*
 * Replaces all BCM state with the supported-LID scan result and copies its status text into the
 * general status.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun DiagnosticViewModel.scanBcmSupportedLids(proto: NissanConsultProtocol) {
    val scanned = proto.scanBcmSupportedLids(_vehicleProfile.value)
    _bcmData.value = scanned
    _statusMessage.value = scanned.lastActionStatus
}

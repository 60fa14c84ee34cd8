/*
 * Reads BCM data for the current profile and publishes a copy whose status text reports the
 * comfort settings were read.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun DiagnosticViewModel.readBcmComfortSettingsStep(protocol: NissanConsultProtocol) {
    val data = protocol.readBcmData(_vehicleProfile.value)
    _bcmData.value = data.copy(lastActionStatus = "Настройки комфорта считаны из BCM")
}

/*
 * Shifts ignition timing by deltaDeg through the protocol, for the current vehicle profile.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

/**
 * Корректировка угла опережения зажигания. Результат или ошибка выводятся в статус.
 */
internal class IgnitionTimingAdjuster(private val protocol: NissanConsultProtocol, private val model: DiagnosticViewModel, private val deltaDeg: Int) {
    suspend fun adjust() {
        // The reply fills both the trim status and the general status; on failure only the trim
        // status carries the error prefix.
        protocol.adjustIgnitionTiming(model._vehicleProfile.value, deltaDeg).onSuccess { msg -> model._ecuTrimStatus.value = msg; model._statusMessage.value = msg }
            .onFailure { e -> model._ecuTrimStatus.value = "Ошибка: ${e.message}"; model._statusMessage.value = e.message }
    }
}

/*
 * Changes the target idle speed by deltaRpm through the protocol, for the current vehicle profile.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

/**
 * Корректировка целевых оборотов холостого хода.
 */
internal class IdleRpmAdjuster(private val protocol: NissanConsultProtocol, private val model: DiagnosticViewModel, private val deltaRpm: Int) {
    suspend fun adjust() {
        // Success text goes to both status fields; on failure only the trim status gets the error
        // prefix.
        protocol.adjustTargetIdleRpm(model._vehicleProfile.value, deltaRpm).onSuccess { msg -> model._ecuTrimStatus.value = msg; model._statusMessage.value = msg }
            .onFailure { e -> model._ecuTrimStatus.value = "Ошибка: ${e.message}"; model._statusMessage.value = e.message }
    }
}

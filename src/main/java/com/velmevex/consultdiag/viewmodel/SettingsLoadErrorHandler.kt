/*
 * When saved state cannot be read, reports the error and puts default adapter, vehicle and app
 * settings straight into the model; the collector argument is not used, so nothing is emitted
 * downstream.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.data.PersistedState
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.VehiclePresets
import kotlinx.coroutines.flow.FlowCollector

/**
 * Обработчик ошибки чтения сохранённого состояния: сообщает об ошибке
 * и выставляет значения по умолчанию.
 */
internal class SettingsLoadErrorHandler(private val model: DiagnosticViewModel) {
    suspend operator fun invoke(collector: FlowCollector<PersistedState>, e: Throwable) {
        model._statusMessage.value = "Не удалось прочитать настройки: ${e.message}. Использованы значения по умолчанию."
        model._adapterConfig.value = AdapterConfig()
        // The default vehicle profile is a fixed preset.
        model._vehicleProfile.value = VehiclePresets.teanaJ32Vq25
        model._appSettings.value = AppSettings()
    }
}

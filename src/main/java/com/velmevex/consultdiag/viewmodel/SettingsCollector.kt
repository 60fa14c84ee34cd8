package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.data.PersistedState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Переносит сохранённое состояние в состояние модели и пересчитывает сравнение настроек.
 */
internal class SettingsCollector(private val model: DiagnosticViewModel) : FlowCollector<PersistedState> {
    override suspend fun emit(state: PersistedState) {
        model._adapterConfig.value = state.adapterConfig
        model._vehicleProfile.value = state.vehicleProfile
        model._appSettings.value = state.appSettings
        model._baseline.value = state.baseline
        // Runs last, after baseline and all settings are set, so the comparison sees only the
        // newly loaded state.
        model.recalcTuneComparison()
    }
}

package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.data.PersistedState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Переносит сохранённое состояние в состояние модели и пересчитывает бюджет газа и сравнение настроек.
 */
internal class SettingsCollector(private val model: DiagnosticViewModel) : FlowCollector<PersistedState> {
    private var tripRestored = false

    override suspend fun emit(state: PersistedState) {
        model._adapterConfig.value = state.adapterConfig
        model._vehicleProfile.value = state.vehicleProfile
        model._appSettings.value = state.appSettings
        model._baseline.value = state.baseline
        // The first load carries the trip totals saved before the restart over into the tracker.
        if (!tripRestored) {
            tripRestored = true
            model._tripState.value = model.tripTracker.restoreTotals(state.appSettings.tripDistanceKm, state.appSettings.tripFuelLiters)
        }
        model.updateBudget(state.appSettings)
        // Runs last, after baseline and all settings are set, so the comparison sees only the
        // newly loaded state.
        model.recalcTuneComparison()
    }
}

/*
 * Merges five state streams (trip computer, gas runtime, tune state, project budget and baseline
 * snapshot) into one UiGas value. It holds no state of its own, and its output type is the gas
 * input that combineUiState takes.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.TripComputerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Nothing is emitted until all five flows have produced a first value. After that, an emission
 * from any one of them yields a new UiGas built with the latest values of the other four. A null
 * baseline is passed through unchanged.
 */
internal fun combineUiGas(
    tripState: Flow<TripComputerState>,
    gasRuntime: Flow<GasRuntime>,
    gasTuneState: Flow<GasTuneState>,
    projectBudget: Flow<GasBudgetSummary>,
    baselineSnapshot: Flow<BaselineSnapshot?>,
): Flow<UiGas> =
    combine(tripState, gasRuntime, gasTuneState, projectBudget, baselineSnapshot) { trip, runtime, tune, budget, baseline ->
        UiGas(
            trip = trip,
            runtime = runtime,
            tune = tune,
            budget = budget,
            baseline = baseline,
        )
    }

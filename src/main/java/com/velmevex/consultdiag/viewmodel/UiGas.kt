package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.TripComputerState

// ── Бортовой компьютер и ГБО-диагностика ────────────────────────────

/** Состояние бортового компьютера, ГБО-рантайма и тюнинга ГБО. */
internal data class UiGas(
    val trip: TripComputerState,
    val runtime: GasRuntime,
    val tune: GasTuneState,
    val budget: GasBudgetSummary,
    val baseline: BaselineSnapshot?,
)

/*
 * Immutable UI state for an auto power balance run, holding the running flag, the active cylinder
 * number and the PetrolDiagnostics result.
 */
package com.velmevex.consultdiag.ui.screens

import com.velmevex.consultdiag.analysis.PetrolDiagnostics

data class AutoPowerBalanceUiState(
    val isRunning: Boolean = false,
    val activeCylinder: Int? = null,
    val result: PetrolDiagnostics.AutoPowerBalanceResult? = null
)

package com.velmevex.consultdiag.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class CvtScreenKtPowerBalanceDispose(
    private val onSetPowerBalanceOpen: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, reporting power balance as closed.
        onSetPowerBalanceOpen(false)
    }
}

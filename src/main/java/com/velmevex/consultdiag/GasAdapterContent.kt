/*
 * Wraps the gas adapter screen as a composable function object. Each call fetches a
 * GasAdapterViewModel and forwards the status values fixed at construction to GasAdapterScreen, so
 * fresh readings need a new instance.
 */
package com.velmevex.consultdiag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.ui.screens.GasAdapterScreen
import com.velmevex.consultdiag.viewmodel.GasAdapterViewModel

/** ProGate content — creates GasAdapterViewModel and shows GasAdapterScreen. */
class GasAdapterContent(
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage:   Double,
    private val isDemoMode:       Boolean,
    private val navController:    NavHostController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val vm     = viewModel<GasAdapterViewModel>()
        // Keying remember on navController keeps one back lambda across recompositions until the
        // controller changes, so GasAdapterScreen gets a stable callback.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        GasAdapterScreen(
            viewModel        = vm,
            obdStatus        = connectionStatus,
            batteryVoltage   = batteryVoltage,
            isDemoMode       = isDemoMode,
            onBack           = onBack,
        )
    }
}

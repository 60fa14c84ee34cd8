package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Route: Pro Gate — shows GasAdapterScreen inside a license gate. */
class ProGateRoute(
    private val navController:           NavHostController,
    private val viewModel:               DiagnosticViewModel,
    private val licenseStatusState:      State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnlineState: State<Boolean>,
    private val connectionStatus:        ConnectionStatus,
    private val batteryVoltage:          Double,
    private val isDemoMode:              Boolean,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Reading value here subscribes this route to both states, so a license change or
        // activation progress recomposes the gate.
        val proLicenseStatus    = licenseStatusState.value
        val isActivatingOnline  = isActivatingOnlineState.value
        val onBack: () -> Unit  = remember(navController) { { navController.popBackStack() } }
        // The gas adapter content is only constructed here, not invoked, so its view model is
        // created only when proContent is actually invoked.
        ProGate(
            licenseStatus   = proLicenseStatus,
            isActivatingOnline = isActivatingOnline,
            onBack          = onBack,
            viewModel       = viewModel,
            proContent      = GasAdapterContent(
                connectionStatus = connectionStatus,
                batteryVoltage   = batteryVoltage,
                isDemoMode       = isDemoMode,
                navController    = navController,
            ),
        )
    }
}

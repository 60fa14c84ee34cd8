package com.velmevex.consultdiag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.AboutScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Content of the About route. */
@Composable
internal fun ConsultDiagApp26(
    viewModel: DiagnosticViewModel,
    obdProtocolText: String,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    navController: NavHostController,
    vehicleProfile: State<VehicleProfile>,
    adapterConfig: State<AdapterConfig>,
    elmVersionText: State<String>
) {
    // 73: License and activation state are read before ProGate, so a change to either recomposes
    // this route and the gate is decided again.
    FocusEffect(viewModel, PollingFocus.NONE)
    // 121: With launchSingleTop, tapping a symptom link twice does not push a second copy of a
    // route that is already on top of the back stack.
    AboutScreen(
        vehicleProfile = vehicleProfile.value,
        adapterConfig = adapterConfig.value,
        elmVersion = elmVersionText.value,
        obdProtocol = obdProtocolText,
        connectionStatus = connectionStatus,
        batteryVoltage = batteryVoltage,
        isDemoMode = isDemoMode,
        onBack = { navController.popBackStack() }
    )
}

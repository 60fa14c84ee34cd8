/*
 * Draws the About page from the adapter, vehicle profile and ELM version values, with a back
 * action that pops the navigation stack.
 */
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
internal fun AboutRoute(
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
    // Passing PollingFocus.NONE asks for no module-specific polling while About is shown. The home
    // destination passes the same value.
    FocusEffect(viewModel, PollingFocus.NONE)
    // The three States are read with .value in this function's own scope. A change to any of them
    // recomposes the whole route, including the FocusEffect call above.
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

package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.ui.screens.ChartsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

private class ChartsRoute(
    private val viewModel: DiagnosticViewModel,
    private val sensors: List<SensorItem>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val appSettings: State<AppSettings>,
) {
    /**
     * Uses the same polling focus as the all-sensors screen, so moving between the two keeps the
     * same data flowing.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Même focus de polling que l'écran "all_sensors"
        FocusEffect(viewModel, PollingFocus.ALL_SENSORS)
        // No DTC data is passed here, and units are read from settings on each composition.
        ChartsScreen(
            sensors = sensors,
            dtcData = null,
            connectionStatus = connectionStatus,
            vehicleVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            units = appSettings.value.units,
            onBack = { navController.popBackStack() },
            onRequestBluetoothConnect = onRequestBluetoothConnect,
            onDemo = { viewModel.connect(isDemo = true) },
        )
    }
}

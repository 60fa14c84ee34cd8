/*
 * Provides two chart destinations that differ only in the preselected sensor: PlainChartsRoute
 * opens ChartsScreen with no initial sensor, while ChartsRoute reads an optional sensorId argument
 * from the back stack entry. Both call FocusEffect with ALL_SENSORS first, take units from the
 * settings State on each composition, and leave by popping the back stack.
 */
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

/**
 * Passing null as initialSensorId leaves the choice of the first shown sensor entirely to
 * ChartsScreen.
 */
internal class PlainChartsRoute(
    private val viewModel: DiagnosticViewModel,
    private val sensors: List<SensorItem>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val appSettings: State<AppSettings>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Même focus de polling que l'écran "all_sensors"
        FocusEffect(viewModel, PollingFocus.ALL_SENSORS)
        // Units are read from appSettings.value during composition, so a settings change
        // recomposes the chart with new units while the other values stay as captured at
        // construction.
        ChartsScreen(
            sensors = sensors,
            initialSensorId = null,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            units = appSettings.value.units,
            onBack = { navController.popBackStack() },
            onConnect = onRequestBluetoothConnect,
            onConnectDemo = { viewModel.connect(isDemo = true) },
        )
    }
}

/**
 * Content of the charts destination in [ConsultDiagApp]'s nav host.
 */
internal class ChartsRoute(
    private val viewModel: DiagnosticViewModel,
    private val sensors: List<SensorItem>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val appSettingsDelegate: State<AppSettings>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        FocusEffect(viewModel, PollingFocus.ALL_SENSORS)
        // Optional sensor to preselect, passed as a route argument
        val initialId = backStackEntry.arguments
            ?.getString("sensorId")
        // Navigating to "charts?sensorId=abc", as AllSensorsRoute does on a sensor tap, gives
        // initialId "abc"; a missing argument or a null arguments bundle gives null, which
        // ChartsScreen receives just as it does from PlainChartsRoute.
        ChartsScreen(
            sensors = sensors,
            initialSensorId = initialId,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            units = appSettingsDelegate.value.units,
            onBack = { navController.popBackStack() },
            onConnect = onRequestBluetoothConnect,
            onConnectDemo = { viewModel.connect(isDemo = true) },
        )
    }
}

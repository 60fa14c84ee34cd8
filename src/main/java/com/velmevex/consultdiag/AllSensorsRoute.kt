/*
 * Builds the all-sensors destination: an AllSensorsRoute instance holds the values and callbacks
 * handed in by its caller, and invoking it calls FocusEffect with the ALL_SENSORS focus before
 * drawing AllSensorsScreen with those values. Only appSettings and ecmVvtDebugHex are read as
 * Compose State inside invoke, so they are the only inputs whose changes reach the screen without
 * building a new route instance.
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
import com.velmevex.consultdiag.ui.screens.AllSensorsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

internal class AllSensorsRoute(
    private val viewModel: DiagnosticViewModel,
    private val sensors: List<SensorItem>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val appSettings: State<AppSettings>,
    private val ecmVvtDebugHex: State<String?>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Focus "all_sensors" actif
        FocusEffect(viewModel, PollingFocus.ALL_SENSORS)
        // A null debug hex value reaches the screen as an empty string, and each callback forwards
        // straight to the view model or the nav controller with no checks of its own here.
        AllSensorsScreen(
            sensors = sensors,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            units = appSettings.value.units,
            ecmVvtDebugHex = ecmVvtDebugHex.value.orEmpty(),
            onBack = { navController.popBackStack() },
            onConnect = onRequestBluetoothConnect,
            onConnectDemo = { viewModel.connect(isDemo = true) },
            onResetTripStats = { viewModel.resetTripStats() },
            onScanEcmVvtPids = { viewModel.scanEcmVvtPids() },
            onSensorClick = { sensor ->
                // Passe l'id capteur en argument de route -> l'écran Courbes s'initialise dessus.
                navController.navigate("charts?sensorId=${sensor.id}")
            },
        )
    }
}

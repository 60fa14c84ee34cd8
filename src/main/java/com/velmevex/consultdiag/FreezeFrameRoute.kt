/*
 * Binds the freeze-frame screen to the diagnostic view model for one navigation destination. The
 * route clears polling focus and keeps the selected ECU module in local Compose state. A module
 * tap updates that state and asks the view model for that module's freeze frame. The freeze-frame
 * data itself comes back in through the freezeFrame parameter, not from this state.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FreezeFrameData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.FreezeFrameScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

@Composable
fun AnimatedContentScope.FreezeFrameRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: DiagnosticViewModel,
    freezeFrame: FreezeFrameData?,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    navController: NavHostController,
    onRequestBluetoothConnect: () -> Unit,
    appSettings: State<AppSettings>
) {
    // Freeze frame is a one-shot ECU read, so no polling focus is set; the
    // Screen's connect/load callbacks trigger the reads explicitly.
    FocusEffect(viewModel, PollingFocus.NONE)
    // Starts at ECM on each fresh composition, because plain remember drops the value when the
    // route leaves composition.
    var freezeModule by remember { mutableStateOf(EcuModule.ECM) }
    // Reading appSettings.value here recomposes the route when the unit setting changes.
    val units = appSettings.value.units
    // Keyed only on viewModel, yet still safe to reuse: the captured freezeModule delegate points
    // at the same remembered MutableState, so writes reach current state.
    val onModuleSelected: (EcuModule) -> Unit = remember(viewModel) {
        {
            freezeModule = it
            viewModel.loadFreezeFrameForModule(it)
        }
    }

    val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onConnectDemo: () -> Unit = remember(viewModel) { { viewModel.connect(true) } }
    val onLoadFreezeFrame: () -> Unit = remember(viewModel) { { viewModel.loadFreezeFrame() } }

    // A null freezeFrame becomes a default FreezeFrameData(); onRefresh calls loadFreezeFrame()
    // without passing freezeModule.
    FreezeFrameScreen(
        freezeFrame = freezeFrame ?: FreezeFrameData(),
        selectedModule = freezeModule,
        onSelectModule = onModuleSelected,
        connectionStatus = connectionStatus,
        batteryVoltage = batteryVoltage,
        isDemoMode = isDemoMode,
        units = units,
        onBack = onNavigateBack,
        onConnect = onRequestBluetoothConnect,
        onConnectDemo = onConnectDemo,
        onRefresh = onLoadFreezeFrame
    )
}

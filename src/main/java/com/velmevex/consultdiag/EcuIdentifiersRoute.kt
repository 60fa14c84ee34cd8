/*
 * Binds the ECU identifier screen to the diagnostic view model for one navigation destination. It
 * clears polling focus, wraps view-model and navigation calls in remembered lambdas, and forwards
 * the caller's identifier data, connection status and voltage to EcuIdentifiersScreen.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.EcuIdentifiersScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

@Composable
fun AnimatedContentScope.EcuIdentifiersRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: DiagnosticViewModel,
    ecuIdInfo: EcuIdInfo?,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    navController: NavHostController,
    onRequestBluetoothConnect: () -> Unit,
    vehicleProfile: State<VehicleProfile>
) {
    // No polling focus on the ECU-ID surface; connect and read are triggered explicitly.
    FocusEffect(viewModel, PollingFocus.NONE)
    // Reading the State's value here makes a profile change recompose this route and pass the new
    // profile down.
    val profile = vehicleProfile.value
    // Each lambda is remembered against the object it calls, so the screen keeps the same instance
    // across recompositions until navController or viewModel changes.
    val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onConnect: () -> Unit = remember(viewModel) { { viewModel.connect(true) } }
    val onLoadEcuIdentifiers: () -> Unit = remember(viewModel) { { viewModel.loadEcuIdentifiers() } }

    // A null ecuIdInfo becomes a default EcuIdInfo(), so the screen always gets a value;
    // connect(true) feeds the demo slot, while onConnect uses the caller's callback.
    EcuIdentifiersScreen(
        ecuIdInfo = ecuIdInfo ?: EcuIdInfo(),
        profile = profile,
        connectionStatus = connectionStatus,
        batteryVoltage = batteryVoltage,
        isDemoMode = isDemoMode,
        onBack = onNavigateBack,
        onConnect = onRequestBluetoothConnect,
        onConnectDemo = onConnect,
        onRefresh = onLoadEcuIdentifiers
    )
}

/*
 * Builds the misfire route's composable content from values and state holders fixed at
 * construction. invoke reads the license status and the activation flag, then passes them, a
 * back-navigation callback and the view model to ProGate. Inside ProGate's content block it passes
 * PollingFocus.MISFIRES to FocusEffect and then renders MisfireScreen. Plain fields such as
 * misfireData and batteryVoltage are captured once, so newer readings need a new instance, while
 * the State fields are read on each composition.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.MisfireScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Content of the misfire route: the misfire screen, shown behind the Pro license gate.
 */
internal class MisfireRouteContent(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatus: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnline: State<Boolean>,
    private val misfireData: MisfireData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfile: State<VehicleProfile>,
    private val appSettings: State<AppSettings>
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Reading State.value during composition subscribes invoke to it, so a license change
        // recomposes the gate.
        val ls = licenseStatus.value
        ProGate(
            ls,
            isActivatingOnline.value,
            remember<() -> Unit>(navController) { { navController.popBackStack() } },
            viewModel
        ) {
            FocusEffect(
                viewModel,
                PollingFocus.MISFIRES)
            // The arguments are positional, and the five () -> Unit callbacks share one type, so
            // swapping their order still compiles. Each lambda is remembered under its key, so
            // recompositions pass the same instance until navController or viewModel changes.
            MisfireScreen(misfireData, vehicleProfile.value, connectionStatus, batteryVoltage, isDemoMode, appSettings.value.units, remember<() -> Unit>(navController) { {
                navController.popBackStack()
            } }, onRequestBluetoothConnect, remember<() -> Unit>(viewModel) { {
                viewModel.connect(true)
            } }, remember<() -> Unit>(viewModel) { {
                viewModel.resetMisfireSession()
            } }, remember<() -> Unit>(viewModel) { {
                // This callback scans DTCs only for the ECM module.
                viewModel.scanModuleDtcs(EcuModule.ECM)
            } })
        }
    }
}

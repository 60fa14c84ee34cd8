/*
 * Builds the navigation destination for the monthly CVT statistics. On each recomposition it reads
 * the current license status and online-activation flag, then passes them to ProGate with a back
 * action and the stats content as a trailing lambda. The CVT polling focus and the monthly records
 * are read only inside that lambda, not for the gate around it.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.CvtMonthlyStatsTracker
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.AbsScreen
import com.velmevex.consultdiag.ui.screens.CvtMonthlyStatsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Destination content for the monthly CVT statistics, shown behind the Pro license gate. */
internal fun CvtMonthlyProGateContent(
    navController: NavHostController,
    viewModel: DiagnosticViewModel,
    licenseStatusState: State<LicenseCodec.LicenseStatus>,
    isActivatingOnlineState: State<Boolean>,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    monthlyCvtStatsState: State<List<CvtMonthlyStatsTracker.MonthlyRecord>>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val licenseStatus = licenseStatusState.value
    val isActivating = isActivatingOnlineState.value
    val onBack: () -> Unit = { navController.popBackStack() }
    ProGate(
        licenseStatus,
        isActivating,
        onBack,
        viewModel
    ) {
        // Called inside the gated block so the CVT polling focus is tied to the stats content
        // rather than to the gate.
        FocusEffect(viewModel, PollingFocus.CVT)
        // Reading the State's value here makes this block recompose when the monthly records
        // change.
        val monthlyCvtStats = monthlyCvtStatsState.value
        val onBack: () -> Unit = { navController.popBackStack() }
        // Clearing is delegated to the view model, since this block keeps no copy of the records
        // of its own.
        val onClear: () -> Unit = { viewModel.clearMonthlyCvtStats() }
        CvtMonthlyStatsScreen(monthlyCvtStats, connectionStatus, batteryVoltage, isDemoMode, onBack, onClear)
    }
}

/**
 * Content of the ABS destination. It passes the ABS screen to ProGate as a child lambda together
 * with the license status, the online-activation flag and a back action.
 */
internal class AbsProGateContent(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatusDelegate: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnlineDelegate: State<Boolean>,
    private val absData: AbsData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfileDelegate: State<VehicleProfile>,
    private val appSettingsDelegate: State<AppSettings>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both State delegates are read here, inside this composition, so a change in license
        // status or activation state recomposes this content.
        val licenseStatus = licenseStatusDelegate.value
        val isActivatingOnline = isActivatingOnlineDelegate.value
        // A different NavHostController instance forces a new closure, so popBackStack never runs
        // on a stale controller.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ProGate(licenseStatus, isActivatingOnline, onBack, viewModel) {
            // The view model gets PollingFocus.ABS. The SRS destination passes PollingFocus.SRS.
            FocusEffect(viewModel, PollingFocus.ABS)
            val units = appSettingsDelegate.value.units
            // The connect, scan, clear, auto-detect and LIDs closures are each keyed on the view
            // model's identity. A new view model instance rebuilds all five.
            val connectAction: () -> Unit = remember(viewModel) { { viewModel.connect(true) } }
            val scanAction: () -> Unit = remember(viewModel) { { viewModel.scanModuleDtcs(EcuModule.ABS) } }
            val clearAction: () -> Unit = remember(viewModel) { { viewModel.clearModuleDtcs(EcuModule.ABS) } }
            val autoDetectAction: () -> Unit = remember(viewModel) { { viewModel.autoDetectAbs() } }
            val lidsAction: () -> Unit = remember(viewModel) { { viewModel.scanAbsLids() } }
            // Every action has the type () -> Unit, so swapping two of them still compiles. The
            // order must match AbsScreen's parameters exactly, or scan and clear would be crossed.
            AbsScreen(absData, vehicleProfileDelegate.value, connectionStatus, batteryVoltage, isDemoMode, units, onBack,
                onRequestBluetoothConnect, connectAction, scanAction, clearAction, autoDetectAction, lidsAction)
        }
    }
}

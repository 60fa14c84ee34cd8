/*
 * Puts the CVT tab behind ProGate. invoke reads the license status and the online-activation flag,
 * supplies a remembered back action that pops the navigation stack, and passes a content lambda
 * that builds CvtTab. The remaining State holders are read only inside that lambda, so those reads
 * belong to the content's own composition scope rather than to the outer route. Plain values such
 * as cvtData, sensors and baseline are fixed when the route object is constructed.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.CvtThermalPassport
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.TripComputerState
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Mixes State holders, read during composition, with plain values captured at construction;
 * baseline may be null and is forwarded as is.
 */
internal class CvtProGateRoute(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatus: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnline: State<Boolean>,
    private val cvtData: CvtData,
    private val tripState: TripComputerState,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val sensors: List<SensorItem>,
    private val misfireData: MisfireData,
    private val gasRuntime: GasRuntime,
    private val baseline: BaselineSnapshot?,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfile: State<VehicleProfile>,
    private val appSettings: State<AppSettings>,
    private val disabledCylinders: State<Set<Int>>,
    private val powerBalanceRpm: State<Int>,
    private val powerBalanceMinRpm: State<Int>,
    private val cvtThermalSnapshot: State<CvtThermalPassport.Snapshot?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // These two reads happen outside ProGate's content, so a license or activation change
        // recomposes invoke itself.
        val licenseStatus by licenseStatus
        val isActivatingOnline by isActivatingOnline
        // Remembered against navController so ProGate receives one stable back action; invoking it
        // pops the current entry off the back stack.
        val onPaywallBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        ProGate(
            licenseStatus = licenseStatus,
            isActivatingOnline = isActivatingOnline,
            onBack = onPaywallBack,
            viewModel = viewModel,
        ) {
            // Reading these States here, inside the content lambda, ties their changes to this
            // lambda's recomposition and not to the enclosing invoke body.
            val vehicleProfile by vehicleProfile
            val appSettings by appSettings
            val disabledCylinders by disabledCylinders
            val powerBalanceRpm by powerBalanceRpm
            val powerBalanceMinRpm by powerBalanceMinRpm
            val cvtThermalSnapshot by cvtThermalSnapshot
            // cvtThermalSnapshot may be null and is passed through unchanged; every other argument
            // is forwarded one-to-one from the route's fields or from the values read above.
            CvtTab(
                viewModel = viewModel,
                cvtData = cvtData,
                tripState = tripState,
                connectionStatus = connectionStatus,
                batteryVoltage = batteryVoltage,
                isDemoMode = isDemoMode,
                sensors = sensors,
                misfireData = misfireData,
                gasRuntime = gasRuntime,
                baseline = baseline,
                navController = navController,
                onRequestBluetoothConnect = onRequestBluetoothConnect,
                vehicleProfile = vehicleProfile,
                appSettings = appSettings,
                disabledCylinders = disabledCylinders,
                powerBalanceRpm = powerBalanceRpm,
                powerBalanceMinRpm = powerBalanceMinRpm,
                cvtThermalSnapshot = cvtThermalSnapshot,
            )
        }
    }
}

/*
 * Renders the reference standards screen behind ProGate. License and activation state are read
 * before the gate so it can choose between its locked view and the content. The gated content sets
 * the polling focus to ALL_SENSORS, reads the vehicle profile and user baselines, and forwards
 * both baseline callbacks to the ViewModel. Back from either the gate or the screen pops one
 * back-stack entry.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.analysis.ReferenceStandards
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.ReferenceStandardsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Content of the reference standards route, shown behind the Pro gate. */
internal class ReferenceStandardsRoute(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatusDelegate: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnlineDelegate: State<Boolean>,
    private val sensors: List<SensorItem>,
    private val cvtData: CvtData,
    private val batteryVoltage: Double,
    private val connectionStatus: ConnectionStatus,
    private val isDemoMode: Boolean,
    private val vehicleProfileDelegate: State<VehicleProfile>,
    private val userBaselinesDelegate: State<List<ReferenceStandards.UserBaseline>>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // These two reads sit outside the gated lambda, so a license or activation change
        // recomposes ProGate itself and can switch between its locked view and the content.
        val licenseStatus = licenseStatusDelegate.value
        val isActivatingOnline = isActivatingOnlineDelegate.value
        ProGate(
            licenseStatus = licenseStatus,
            isActivatingOnline = isActivatingOnline,
            onBack = { navController.popBackStack() },
            viewModel = viewModel
        ) {
            // The focus is set only when ProGate renders its content, so a locked gate leaves the
            // current polling focus as it was.
            FocusEffect(viewModel, PollingFocus.ALL_SENSORS)
            // Reading these inside the gated lambda keeps profile and baseline changes from
            // recomposing the gate, and they are never read while locked.
            val vehicleProfile = vehicleProfileDelegate.value
            val userBaselines = userBaselinesDelegate.value
            ReferenceStandardsScreen(
                profile = vehicleProfile,
                sensors = sensors,
                cvtData = cvtData,
                batteryVoltage = batteryVoltage,
                userBaselines = userBaselines,
                connectionStatus = connectionStatus,
                isDemoMode = isDemoMode,
                onBack = { navController.popBackStack() },
                onCaptureBaseline = { mode -> viewModel.saveUserBaselineFromLive(mode) },
                onSaveManualBaseline = { baseline -> viewModel.saveUserBaselineManual(baseline) }
            )
        }
    }
}

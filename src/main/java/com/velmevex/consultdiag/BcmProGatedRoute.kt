/*
 * Builds the BCM screen route by handing this route's arguments to ProGate and, inside its content
 * lambda, to ConsultDiagBcmComfortContent. The view model, BCM data, connection state, battery
 * voltage, demo flag and connect callback are passed as plain values. The vehicle profile,
 * snapshot, bit diffs and extra module results are instead wrapped in State holders that are
 * refreshed on every recomposition of this route. The license status and online activation flag go
 * only to ProGate, so whether the content is shown is decided there.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.analysis.BcmBitDiff
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.ExtraModuleDetail
import com.velmevex.consultdiag.protocol.ExtraModuleProbe
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * The BCM route. Shows [ConsultDiagBcmComfortContent] behind [ProGate]; the gate's back action
 * pops the navigation back stack.
 */
@Composable
internal fun AnimatedContentScope.BcmProGatedRoute(
    navController: NavHostController,
    viewModel: DiagnosticViewModel,
    licenseStatus: LicenseCodec.LicenseStatus,
    isActivatingOnline: Boolean,
    bcmData: BcmData,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onRequestBluetoothConnect: () -> Unit,
    vehicleProfile: VehicleProfile,
    bcmSnapshotA: String?,
    bcmBitDiffs: List<BcmBitDiff.BitDiffEntry>,
    extraModuleProbes: List<ExtraModuleProbe>,
    extraModuleDetail: ExtraModuleDetail?,
    isScanningExtraModules: Boolean
) {
    // ProGate gets the view model as well, so its own screen can act on the license.
    // popBackStack's Boolean result is dropped, so a back press on an empty stack does nothing
    // further here.
    ProGate(
        licenseStatus = licenseStatus,
        isActivatingOnline = isActivatingOnline,
        onBack = { navController.popBackStack() },
        viewModel = viewModel
    ) {
        // Each rememberUpdatedState call keeps one State per call site and writes the latest
        // argument into it on every recomposition. The content reads `.value` and always sees the
        // current profile, diffs or scan flag, even from lambdas or effects made earlier. For
        // example, a new bcmBitDiffs list updates the same State object rather than handing over a
        // new parameter.
        ConsultDiagBcmComfortContent(
            viewModel = viewModel,
            bcmData = bcmData,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            navController = navController,
            onRequestBluetoothConnect = onRequestBluetoothConnect,
            vehicleProfile = rememberUpdatedState(vehicleProfile),
            bcmSnapshotA = rememberUpdatedState(bcmSnapshotA),
            bcmBitDiffs = rememberUpdatedState(bcmBitDiffs),
            extraModuleProbes = rememberUpdatedState(extraModuleProbes),
            extraModuleDetail = rememberUpdatedState(extraModuleDetail),
            isScanningExtraModules = rememberUpdatedState(isScanningExtraModules)
        )
    }
}

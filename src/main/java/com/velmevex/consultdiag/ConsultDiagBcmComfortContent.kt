/*
 * Builds the BCM comfort destination by handing BcmComfortScreen a mix of plain values, values
 * read out of Compose State holders, and callbacks that forward to DiagnosticViewModel or to the
 * navigation controller. The State holders are unwrapped with .value inside this composable, so
 * this function recomposes when any of them changes, and the screen receives ordinary values.
 * Every callback is created inside remember, keyed on the object it calls, so its identity changes
 * only when that view model or controller instance changes.
 */
package com.velmevex.consultdiag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.BcmBitDiff
import com.velmevex.consultdiag.model.BcmActiveCommand
import com.velmevex.consultdiag.model.BcmComfortSettings
import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.ExtraModuleDetail
import com.velmevex.consultdiag.protocol.ExtraModuleProbe
import com.velmevex.consultdiag.ui.screens.BcmComfortScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * BCM comfort destination: keeps polling focused on the BCM and wires the
 * screen's callbacks to the view model. [onRequestBluetoothConnect] is passed
 * through unchanged.
 */
@Composable
internal fun ConsultDiagBcmComfortContent(
    viewModel: DiagnosticViewModel,
    bcmData: BcmData,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    navController: NavHostController,
    onRequestBluetoothConnect: () -> Unit,
    vehicleProfile: State<VehicleProfile>,
    bcmSnapshotA: State<String?>,
    bcmBitDiffs: State<List<BcmBitDiff.BitDiffEntry>>,
    extraModuleProbes: State<List<ExtraModuleProbe>>,
    extraModuleDetail: State<ExtraModuleDetail?>,
    isScanningExtraModules: State<Boolean>
) {
    // FocusEffect runs before the screen is emitted. It gets the same view model that the
    // callbacks use and the fixed PollingFocus.BCM value, so the focus requested here never
    // depends on screen input.
    FocusEffect(viewModel, PollingFocus.BCM)
    // Several callbacks bind fixed arguments instead of forwarding screen input: onConnectDemo
    // always passes true to connect, onScanDtcs always targets EcuModule.BCM, and onBackupBcm maps
    // to backupBcm3BNow. onExtraModuleActiveTest forwards its hex string and title to
    // triggerIpdmActiveTest, and the other callbacks that take an argument pass it straight
    // through. Because the lambdas are remembered, BcmComfortScreen receives the same function
    // instances across recompositions caused by changing data such as bcmData or batteryVoltage.
    BcmComfortScreen(
        bcmData = bcmData,
        vehicleProfile = vehicleProfile.value,
        connectionStatus = connectionStatus,
        batteryVoltage = batteryVoltage,
        isDemoMode = isDemoMode,
        onBack = remember(navController) {
            { navController.popBackStack() }
        },
        onRequestBluetoothConnect = onRequestBluetoothConnect,
        onConnectDemo = remember(viewModel) {
            { viewModel.connect(true) }
        },
        onTriggerActiveTest = remember(viewModel) {
            { cmd: BcmActiveCommand -> viewModel.triggerBcmActiveTest(cmd) }
        },
        onReadBcmComfortSettings = remember(viewModel) {
            { viewModel.readBcmComfortSettings() }
        },
        onSaveBcmComfortSettings = remember(viewModel) {
            { cfg: BcmComfortSettings -> viewModel.saveBcmComfortSettings(cfg) }
        },
        onScanDtcs = remember(viewModel) {
            { viewModel.scanModuleDtcs(EcuModule.BCM) }
        },
        onScanSupportedLids = remember(viewModel) {
            { viewModel.scanBcmSupportedLids() }
        },
        onSendRawHex = remember(viewModel) {
            { hex: String -> viewModel.sendBcmRawHex(hex) }
        },
        onExportBcmConfig = remember(viewModel) {
            { viewModel.exportBcmConfig() }
        },
        onRestoreBcmConfig = remember(viewModel) {
            { viewModel.restoreBcmConfig() }
        },
        onBackupBcm = remember(viewModel) {
            { viewModel.backupBcm3BNow() }
        },
        bcmSnapshotA = bcmSnapshotA.value,
        bcmBitDiffs = bcmBitDiffs.value,
        extraModuleProbes = extraModuleProbes.value,
        extraModuleDetail = extraModuleDetail.value,
        isScanningExtraModules = isScanningExtraModules.value,
        onCaptureBcmSnapshotA = remember(viewModel) {
            { viewModel.captureBcmSnapshotA() }
        },
        onCompareBcmSnapshotB = remember(viewModel) {
            { viewModel.compareBcmSnapshotB() }
        },
        onClearBcmBitDiff = remember(viewModel) {
            { viewModel.clearBcmBitDiff() }
        },
        onScanExtraModules = remember(viewModel) {
            { viewModel.scanExtraModules() }
        },
        onReadExtraModuleDetail = remember(viewModel) {
            { probe: ExtraModuleProbe -> viewModel.readExtraModuleDetail(probe) }
        },
        onClearExtraModuleDetail = remember(viewModel) {
            { viewModel.clearExtraModuleDetail() }
        },
        onClearExtraModuleDtcs = remember(viewModel) {
            { detail: ExtraModuleDetail -> viewModel.clearExtraModuleDtcs(detail) }
        },
        onExtraModuleActiveTest = remember(viewModel) {
            { hex: String, title: String -> viewModel.triggerIpdmActiveTest(hex, title) }
        }
    )
}

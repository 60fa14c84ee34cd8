/*
 * Builds the CVT tab by turning the view model's operations into plain callbacks and handing them,
 * together with state the caller has already read, to CvtScreen. Data flows one way: the caller
 * passes in snapshots such as cvtData, tripState and sensors, and this function forwards them
 * unchanged except for misfireData and gasRuntime, which are reduced to single fields. User
 * actions flow back through the lambdas, which call into viewModel or navController. The function
 * holds no state of its own; each call runs the focus effect and rebuilds the callback set before
 * rendering.
 */
package com.velmevex.consultdiag

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.CvtThermalPassport
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.model.TripComputerState
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.CvtScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Содержимое маршрута CVT: фиксирует фокус полинга на CVT через [FocusEffect] и передаёт в [CvtScreen]
 * данные и колбэки, которые обращаются к [viewModel] и [navController].
 */
@Composable
internal fun CvtTab(
    viewModel: DiagnosticViewModel,
    cvtData: CvtData,
    vehicleProfile: VehicleProfile,
    appSettings: AppSettings,
    tripState: TripComputerState,
    disabledCylinders: Set<Int>,
    powerBalanceRpm: Int,
    powerBalanceMinRpm: Int,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    sensors: List<SensorItem>,
    misfireData: MisfireData,
    gasRuntime: GasRuntime,
    baseline: BaselineSnapshot?,
    cvtThermalSnapshot: CvtThermalPassport.Snapshot?,
    navController: NavHostController,
    onRequestBluetoothConnect: () -> Unit
) {
    // Runs ahead of the screen in every composition, so the CVT focus is requested whenever this
    // tab is shown, not only once a user action fires.
    FocusEffect(
        viewModel,
        PollingFocus.CVT
    )
    // Baseline, thermal passport and oil counter resets go straight to the view model; the
    // baseline and thermal snapshot passed in reflect their effect only after the caller supplies
    // fresh state.
    val onSaveBaseline = {
        viewModel.saveBaseline()
    }
    val onClearBaseline = {
        viewModel.clearBaseline()
    }
    val onResetCvtThermalPassport = {
        viewModel.resetCvtThermalPassport()
    }
    // The route string must match a destination registered on the same navController, or navigate
    // fails at runtime.
    val onOpenCvtMonthly: () -> Unit = {
        navController.navigate("cvt_monthly")
    }
    // The explicit () -> Unit type makes the lambda discard the Boolean that popBackStack returns,
    // so it fits the Unit callback CvtScreen expects.
    val onBack: () -> Unit = {
        navController.popBackStack()
    }
    // Calls connect with true, whereas a real Bluetooth connection is left to
    // onRequestBluetoothConnect, which comes from the caller.
    val onConnectDemo = {
        viewModel.connect(true)
    }
    val onResetCvtOilCounter = {
        viewModel.resetCvtOilCounter()
    }
    val onEngineBrakingChange = { level: Int ->
        viewModel.setCvtEngineBraking(level)
    }
    // Scan and clear both pass EcuModule.CVT, so diagnostic codes are read and erased only for
    // that module from this tab.
    val onScanCvtDtcs = {
        viewModel.scanModuleDtcs(EcuModule.CVT)
    }
    val onClearCvtDtcs = {
        viewModel.clearModuleDtcs(EcuModule.CVT)
    }
    val onSpeedSourceChange = { source: SpeedSource ->
        viewModel.setSpeedSource(source)
    }
    val onVoiceAlertsChange = { enabled: Boolean ->
        viewModel.toggleVoiceAlerts(enabled)
    }
    val onResetTripComputer = {
        viewModel.resetTripComputer()
    }
    val onRunIdleAirLearning = {
        viewModel.runIdleAirLearning()
    }
    // Cylinder cutout, restore and the power balance dialog state are all handled by the view
    // model; disabledCylinders and the power balance RPM values come back in through the
    // parameters.
    val onToggleCylinderCutout = { index: Int ->
        viewModel.toggleCylinderCutout(index)
    }
    val onRestoreAllCylinders = {
        viewModel.restoreAllCylinders()
    }
    val onPowerBalanceDialogOpenChange = { open: Boolean ->
        viewModel.setPowerBalanceDialogOpen(open)
    }
    val onStatusMessage = { message: String ->
        viewModel.showStatusMessage(message)
    }
    // Only misfireData.totalCurrent and gasRuntime.mode are forwarded, so the screen gets those
    // two values rather than the whole misfire and fuel objects.
    CvtScreen(
        cvt = cvtData,
        vehicleProfile = vehicleProfile,
        appSettings = appSettings,
        tripState = tripState,
        disabledCylinders = disabledCylinders,
        powerBalanceRpm = powerBalanceRpm,
        powerBalanceMinRpm = powerBalanceMinRpm,
        connectionStatus = connectionStatus,
        batteryVoltage = batteryVoltage,
        isDemoMode = isDemoMode,
        sensors = sensors,
        misfireTotalCurrent = misfireData.totalCurrent,
        fuelMode = gasRuntime.mode,
        baseline = baseline,
        cvtThermalSnapshot = cvtThermalSnapshot,
        onSaveBaseline = onSaveBaseline,
        onClearBaseline = onClearBaseline,
        onResetCvtThermalPassport = onResetCvtThermalPassport,
        onOpenCvtMonthly = onOpenCvtMonthly,
        onBack = onBack,
        onRequestBluetoothConnect = onRequestBluetoothConnect,
        onConnectDemo = onConnectDemo,
        onResetCvtOilCounter = onResetCvtOilCounter,
        onEngineBrakingChange = onEngineBrakingChange,
        onScanCvtDtcs = onScanCvtDtcs,
        onClearCvtDtcs = onClearCvtDtcs,
        onSpeedSourceChange = onSpeedSourceChange,
        onVoiceAlertsChange = onVoiceAlertsChange,
        onResetTripComputer = onResetTripComputer,
        onRunIdleAirLearning = onRunIdleAirLearning,
        onToggleCylinderCutout = onToggleCylinderCutout,
        onRestoreAllCylinders = onRestoreAllCylinders,
        onPowerBalanceDialogOpenChange = onPowerBalanceDialogOpenChange,
        onStatusMessage = onStatusMessage
    )
}

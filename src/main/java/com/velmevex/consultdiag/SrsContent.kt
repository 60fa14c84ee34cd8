package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SrsData
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.SrsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Content of the SRS destination. Unlike the ABS destination, it has no license gate and passes no
 * units. It builds the SRS screen directly from the captured values and the cached actions.
 */
internal class SrsContent(
    private val viewModel: DiagnosticViewModel,
    private val srsData: SrsData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfileDelegate: State<VehicleProfile?>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Nothing here checks whether recomposition can be skipped. Every call recreates the SRS
     * screen, and only the remembered closures are reused.
     */
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        // SOURCE-INFO start
        // SOURCE-INFO C333@19140L40,340@19505L32,342@19642L39,343@19723L43,344@19809L44,345@19897L29,334@19201L747:ConsultDiagNavHost.kt#vkr8ea
        if (isTraceInProgress()) {
            traceEventStart(1898668561, changed, -1, "com.velmevex.consultdiag.ConsultDiagApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConsultDiagNavHost.kt:333)")
        }
        // The view model gets PollingFocus.SRS for this destination.
        FocusEffect(this@SrsContent.viewModel, PollingFocus.SRS, composer, 0x30)
        val srsData = this@SrsContent.srsData
        val vehicleProfile = consultDiagAppLambda3(this@SrsContent.vehicleProfileDelegate)
        val connectionStatus = this@SrsContent.connectionStatus
        val batteryVoltage = this@SrsContent.batteryVoltage
        val isDemoMode = this@SrsContent.isDemoMode
        // SOURCE-INFO start
        val backReceiver = composer
        // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
        val backGroup = backReceiver
        // Each remember group has its own fixed key. Reusing a key within this scope would hand
        // one action's closure to another.
        backGroup.startReplaceGroup(-1933293388)
        val invalid = backReceiver.changedInstance(this@SrsContent.navController)
        val controller = this@SrsContent.navController
        // SOURCE-INFO start
        val value: Any? = backGroup.rememberedValue()
        // Composer.Empty means no closure has been stored yet. The cached one is kept until a
        // different NavHostController instance arrives.
        val backAction = if (!invalid && value != Composer.Empty) value else run {
            val closure = {
                controller.popBackStack()
                Unit
            }
            backGroup.updateRememberedValue(closure)
            closure
        }
        // SOURCE-INFO end
        backReceiver.endReplaceGroup()
        val onRequestBluetoothConnect = this@SrsContent.onRequestBluetoothConnect
        // SOURCE-INFO start
        val connectReceiver = composer
        // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
        val connectGroup = connectReceiver
        connectGroup.startReplaceGroup(-1933288997)
        val invalid2 = connectReceiver.changedInstance(this@SrsContent.viewModel)
        val connectModel = this@SrsContent.viewModel
        // SOURCE-INFO start
        val value2: Any? = connectGroup.rememberedValue()
        // connect(true), scan, clear and auto-detect are each rebuilt only when the view model's
        // identity changes. Scan and clear are bound to EcuModule.SRS.
        val connectAction = if (!invalid2 && value2 != Composer.Empty) value2 else run {
            val closure = { connectModel.connect(true); Unit }
            connectGroup.updateRememberedValue(closure)
            closure
        }
        // SOURCE-INFO end
        connectReceiver.endReplaceGroup()
        // SOURCE-INFO start
        val scanReceiver = composer
        // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
        val scanGroup = scanReceiver
        scanGroup.startReplaceGroup(-1933286401)
        val invalid3 = scanReceiver.changedInstance(this@SrsContent.viewModel)
        val scanModel = this@SrsContent.viewModel
        // SOURCE-INFO start
        val value3: Any? = scanGroup.rememberedValue()
        val scanAction = if (!invalid3 && value3 != Composer.Empty) value3 else run {
            val closure = { scanModel.scanModuleDtcs(EcuModule.SRS); Unit }
            scanGroup.updateRememberedValue(closure)
            closure
        }
        // SOURCE-INFO end
        scanReceiver.endReplaceGroup()
        // SOURCE-INFO start
        val clearReceiver = composer
        // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
        val clearGroup = clearReceiver
        clearGroup.startReplaceGroup(-1933283648)
        val invalid4 = clearReceiver.changedInstance(this@SrsContent.viewModel)
        val clearModel = this@SrsContent.viewModel
        // SOURCE-INFO start
        val value4: Any? = clearGroup.rememberedValue()
        val clearAction = if (!invalid4 && value4 != Composer.Empty) value4 else run {
            val closure = { clearModel.clearModuleDtcs(EcuModule.SRS); Unit }
            clearGroup.updateRememberedValue(closure)
            closure
        }
        // SOURCE-INFO end
        clearReceiver.endReplaceGroup()
        // SOURCE-INFO start
        val autoDetectReceiver = composer
        // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
        val autoDetectGroup = autoDetectReceiver
        autoDetectGroup.startReplaceGroup(-1933280847)
        val invalid5 = autoDetectReceiver.changedInstance(this@SrsContent.viewModel)
        val autoDetectModel = this@SrsContent.viewModel
        // SOURCE-INFO start
        val value5: Any? = autoDetectGroup.rememberedValue()
        val autoDetectAction = if (!invalid5 && value5 != Composer.Empty) value5 else run {
            val closure = { autoDetectModel.autoDetectSrs(); Unit }
            autoDetectGroup.updateRememberedValue(closure)
            closure
        }
        // SOURCE-INFO end
        autoDetectReceiver.endReplaceGroup()
        // The actions share one function type, so only their position tells SrsScreen which one is
        // which. autoDetectReceiver is the composer passed to invoke.
        SrsScreen(srsData, vehicleProfile, connectionStatus, batteryVoltage, isDemoMode, backAction as Function0<Unit>, onRequestBluetoothConnect, connectAction as Function0<Unit>, scanAction as Function0<Unit>, clearAction as Function0<Unit>, autoDetectAction as Function0<Unit>, autoDetectReceiver, 0, 0)
        // Closes the trace section opened at the start of invoke.
        if (isTraceInProgress()) {
            traceEventEnd()
            // SOURCE-INFO end
        }
    }
}

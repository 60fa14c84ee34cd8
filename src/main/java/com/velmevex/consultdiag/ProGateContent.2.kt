package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.ui.screens.AbsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Content of the ABS destination. It passes the ABS screen to ProGate as a child lambda together
 * with the license status, the online-activation flag and a back action. As a Function4 it
 * receives the animation scope, the back stack entry, the composer and the changed bit mask.
 */
internal class ProGateContent(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatusDelegate: State<LicenseCodec.LicenseStatus?>,
    private val isActivatingOnlineDelegate: State<Boolean>,
    private val absData: AbsData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfileDelegate: State<VehicleProfile?>,
    private val appSettingsDelegate: State<AppSettings?>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Every call must make balanced composer calls: each startReplaceGroup needs its
     * endReplaceGroup, and each traceEventStart needs its traceEventEnd. Skipping one corrupts the
     * slot table.
     */
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        // SOURCE-INFO start
        // SOURCE-INFO C312@18034L32,312@18079L980,312@17991L1068:ConsultDiagNavHost.kt#vkr8ea
        if (isTraceInProgress()) {
            traceEventStart(-1642274446, changed, -1, "com.velmevex.consultdiag.ConsultDiagApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConsultDiagNavHost.kt:312)")
        }
        // Both State delegates are read here, inside this composition, so a change in license
        // status or activation state recomposes this content.
        val licenseStatus = consultDiagAppLambda43(this.licenseStatusDelegate)
        val isActivatingOnline = consultDiagAppLambda51(this.isActivatingOnlineDelegate)
        // SOURCE-INFO start
        val receiver = composer
        // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
        val group = receiver
        // The group key must stay fixed and distinct from every other group in this scope, so the
        // remembered closure is found again in the same slot.
        group.startReplaceGroup(-1933340460)
        // changedInstance compares by identity. A different NavHostController instance forces a
        // new closure, so popBackStack never runs on a stale controller.
        val invalid = receiver.changedInstance(this.navController)
        val controller = this.navController
        // SOURCE-INFO start
        val value: Any? = group.rememberedValue()
        // Composer.Empty marks a slot that has never been written, as on the first composition.
        // Otherwise the cached closure is reused, so ProGate sees the same onBack instance and can
        // skip.
        val cachedBack = if (!invalid && value != Composer.Empty) value else run {
            val closure = {
                controller.popBackStack()
                Unit
            }
            group.updateRememberedValue(closure)
            closure
        }
        // The cast holds because this slot only ever receives the zero-argument closure created
        // just above.
        val onBack = cachedBack as Function0<Unit>
        // SOURCE-INFO end
        receiver.endReplaceGroup()
        // The child content is wrapped in a remembered composable lambda under a fixed key, so its
        // instance survives recomposition. ProGate decides whether and when the content runs.
        ProGate(licenseStatus, isActivatingOnline, onBack, this.viewModel, rememberComposableLambda(-1540173527, true, object : Function2<Composer, Int, Unit> {
            // When the low two bits of innerChanged equal 2 and the composer allows skipping, the
            // whole body is skipped and the previous output is kept.
            override fun invoke(innerComposer: Composer, innerChanged: Int) {
                // SOURCE-INFO start
                // SOURCE-INFO C313@18105L40,321@18525L32,323@18662L39,324@18743L43,325@18829L44,326@18917L29,327@18988L27,314@18170L867:ConsultDiagNavHost.kt#vkr8ea
                if ((innerChanged and 3) != 2 || !innerComposer.skipping) {
                    if (isTraceInProgress()) {
                        traceEventStart(-1540173527, innerChanged, -1, "com.velmevex.consultdiag.ConsultDiagApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConsultDiagNavHost.kt:313)")
                    }
                    // The view model gets PollingFocus.ABS. The SRS destination passes
                    // PollingFocus.SRS.
                    FocusEffect(this@ProGateContent.viewModel, PollingFocus.ABS, innerComposer, 0x30)
                    val absData = this@ProGateContent.absData
                    val vehicleProfile = consultDiagAppLambda3(this@ProGateContent.vehicleProfileDelegate)
                    val connectionStatus = this@ProGateContent.connectionStatus
                    val batteryVoltage = this@ProGateContent.batteryVoltage
                    val isDemoMode = this@ProGateContent.isDemoMode
                    val units = consultDiagAppLambda4(this@ProGateContent.appSettingsDelegate).units
                    // SOURCE-INFO start
                    val backReceiver = innerComposer
                    // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
                    val backGroup = backReceiver
                    // This back closure sits in its own group, with a key that differs from the
                    // outer one. Both groups pop the same back stack.
                    backGroup.startReplaceGroup(167313971)
                    val backInvalid = backReceiver.changedInstance(this@ProGateContent.navController)
                    val backController = this@ProGateContent.navController
                    // SOURCE-INFO start
                    val backValue: Any? = backGroup.rememberedValue()
                    val backAction = if (!backInvalid && backValue != Composer.Empty) backValue else run {
                        val closure = {
                            backController.popBackStack()
                            Unit
                        }
                        backGroup.updateRememberedValue(closure)
                        closure
                    }
                    // SOURCE-INFO end
                    backReceiver.endReplaceGroup()
                    val onRequestBluetoothConnect = this@ProGateContent.onRequestBluetoothConnect
                    // SOURCE-INFO start
                    val connectReceiver = innerComposer
                    // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
                    val connectGroup = connectReceiver
                    connectGroup.startReplaceGroup(167318362)
                    // The connect, scan, clear, auto-detect and LIDs closures are each keyed on
                    // the view model's identity. A new view model instance rebuilds all five.
                    val invalid2 = connectReceiver.changedInstance(this@ProGateContent.viewModel)
                    val connectModel = this@ProGateContent.viewModel
                    // SOURCE-INFO start
                    val value2: Any? = connectGroup.rememberedValue()
                    val connectAction = if (!invalid2 && value2 != Composer.Empty) value2 else run {
                        val closure = { connectModel.connect(true); Unit }
                        connectGroup.updateRememberedValue(closure)
                        closure
                    }
                    // SOURCE-INFO end
                    connectReceiver.endReplaceGroup()
                    // SOURCE-INFO start
                    val scanReceiver = innerComposer
                    // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
                    val scanGroup = scanReceiver
                    scanGroup.startReplaceGroup(167320958)
                    val invalid3 = scanReceiver.changedInstance(this@ProGateContent.viewModel)
                    val scanModel = this@ProGateContent.viewModel
                    // SOURCE-INFO start
                    val value3: Any? = scanGroup.rememberedValue()
                    val scanAction = if (!invalid3 && value3 != Composer.Empty) value3 else run {
                        val closure = { scanModel.scanModuleDtcs(EcuModule.ABS); Unit }
                        scanGroup.updateRememberedValue(closure)
                        closure
                    }
                    // SOURCE-INFO end
                    scanReceiver.endReplaceGroup()
                    // SOURCE-INFO start
                    val clearReceiver = innerComposer
                    // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
                    val clearGroup = clearReceiver
                    clearGroup.startReplaceGroup(167323711)
                    val invalid4 = clearReceiver.changedInstance(this@ProGateContent.viewModel)
                    val clearModel = this@ProGateContent.viewModel
                    // SOURCE-INFO start
                    val value4: Any? = clearGroup.rememberedValue()
                    val clearAction = if (!invalid4 && value4 != Composer.Empty) value4 else run {
                        val closure = { clearModel.clearModuleDtcs(EcuModule.ABS); Unit }
                        clearGroup.updateRememberedValue(closure)
                        closure
                    }
                    // SOURCE-INFO end
                    clearReceiver.endReplaceGroup()
                    // SOURCE-INFO start
                    val autoDetectReceiver = innerComposer
                    // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
                    val autoDetectGroup = autoDetectReceiver
                    autoDetectGroup.startReplaceGroup(167326512)
                    // innerComposer is the same object as autoDetectReceiver, so the check runs
                    // against the same group.
                    val invalid5 = innerComposer.changedInstance(this@ProGateContent.viewModel)
                    val autoDetectModel = this@ProGateContent.viewModel
                    // SOURCE-INFO start
                    val value5: Any? = autoDetectGroup.rememberedValue()
                    val autoDetectAction = if (!invalid5 && value5 != Composer.Empty) value5 else run {
                        val closure = { autoDetectModel.autoDetectAbs(); Unit }
                        autoDetectGroup.updateRememberedValue(closure)
                        closure
                    }
                    // SOURCE-INFO end
                    autoDetectReceiver.endReplaceGroup()
                    // SOURCE-INFO start
                    val lidsReceiver = innerComposer
                    // SOURCE-INFO CC(remember):ConsultDiagNavHost.kt#9igjgp
                    val lidsGroup = lidsReceiver
                    lidsGroup.startReplaceGroup(167328782)
                    val invalid6 = lidsReceiver.changedInstance(this@ProGateContent.viewModel)
                    val lidsModel = this@ProGateContent.viewModel
                    // SOURCE-INFO start
                    val value6: Any? = lidsGroup.rememberedValue()
                    val lidsAction = if (!invalid6 && value6 != Composer.Empty) value6 else run {
                        val closure = { lidsModel.scanAbsLids(); Unit }
                        lidsGroup.updateRememberedValue(closure)
                        closure
                    }
                    // SOURCE-INFO end
                    lidsReceiver.endReplaceGroup()
                    // Every action has the type () -> Unit, so swapping two of them still
                    // compiles. The order must match AbsScreen's parameters exactly, or scan and
                    // clear would be crossed.
                    AbsScreen(absData, vehicleProfile, connectionStatus, batteryVoltage, isDemoMode, units, backAction as Function0<Unit>, onRequestBluetoothConnect, connectAction as Function0<Unit>, scanAction as Function0<Unit>, clearAction as Function0<Unit>, autoDetectAction as Function0<Unit>, lidsAction as Function0<Unit>, innerComposer, 0, 0, 0)
                    // Closes the trace section opened before FocusEffect.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                        // SOURCE-INFO end
                    }
                } else {
                    // Nothing changed since the last composition
                    innerComposer.skipToGroupEnd()
                }
            }
        }, composer, 54) as Function2<Composer, Int, Unit>, composer, 0x6000)
        // Closes the trace section opened at the start of invoke.
        if (isTraceInProgress()) {
            traceEventEnd()
            // SOURCE-INFO end
        }
    }
}

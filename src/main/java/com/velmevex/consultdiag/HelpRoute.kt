/*
 * Implements the help destination as a function object matching navigation content's
 * (AnimatedContentScope, NavBackStackEntry) signature, though both arguments go unused. On each
 * composition it passes PollingFocus.NONE to FocusEffect for the view model, then renders
 * HelpScreen with the status values captured at construction and two navigation callbacks.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.HelpScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Route: Help — help screen with a link to activation. */
class HelpRoute(
    private val viewModel:        DiagnosticViewModel,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage:   Double,
    private val isDemoMode:       Boolean,
    private val navController:    NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        FocusEffect(viewModel, PollingFocus.NONE)
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Opening activation pushes the "activation" route above help on the back stack, so
        // popping from there lands back here.
        val onActivate = remember(navController) { { navController.navigate("activation") } }
        HelpScreen(
            connectionStatus = connectionStatus,
            batteryVoltage   = batteryVoltage,
            isDemoMode       = isDemoMode,
            onBack           = onBack,
            onOpenActivation = onActivate,
        )
    }
}

/*
 * Implements the terminal destination as a navigation content function object whose scope and
 * back-stack-entry arguments go unused. Each composition passes PollingFocus.NONE to FocusEffect,
 * builds stable callbacks, and hands the terminal lines and status values captured at construction
 * to TerminalScreen. Sending commands, clearing and starting the CAN monitor are delegated to
 * DiagnosticViewModel, while the shown lines change only when the caller builds a new route with a
 * fresh list.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.TerminalLine
import com.velmevex.consultdiag.ui.screens.TerminalScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Route: Terminal — command input and terminal log. */
class TerminalRoute(
    private val viewModel:        DiagnosticViewModel,
    private val terminalLines:    List<TerminalLine>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage:   Double,
    private val isDemoMode:       Boolean,
    private val navController:    NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        FocusEffect(viewModel, PollingFocus.NONE)
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // These three view-model callbacks are keyed on viewModel, so they are rebuilt only when a
        // different view model instance is passed in.
        val onSendCommand      = remember(viewModel) { { cmd: String -> viewModel.sendTerminalCommand(cmd) } }
        val onClearTerminal    = remember(viewModel) { { viewModel.clearTerminal() } }
        val onStartCanMonitor  = remember(viewModel) { { sec: Int -> viewModel.startCanMonitor(sec) } }
        TerminalScreen(
            lines            = terminalLines,
            connectionStatus = connectionStatus,
            batteryVoltage   = batteryVoltage,
            isDemoMode       = isDemoMode,
            onBack           = onBack,
            onSendCommand    = onSendCommand,
            onClear          = onClearTerminal,
            onStartCanMonitor = onStartCanMonitor,
        )
    }
}

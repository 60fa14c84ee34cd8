package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.SymptomTreeScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Content of the symptom tree route. */
internal class SymptomTreeRoute(
    private val viewModel: DiagnosticViewModel,
    private val navController: NavHostController,
    private val connectionStatus: ConnectionStatus,
    private val isDemoMode: Boolean
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FocusEffect(viewModel, PollingFocus.NONE)
        SymptomTreeScreen(
            onBack = { navController.popBackStack() },
            onOpenRoute = { route ->
                // With launchSingleTop, tapping a symptom link twice does not push a second copy of a
                // route that is already on top of the back stack.
                navController.navigate(route) { launchSingleTop = true }
            },
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )
    }
}

package com.velmevex.consultdiag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Applies [focus] to the view model's polling when this enters composition or [focus]
 * changes. Leaving composition does not reset it.
 */
@Composable
fun FocusEffect(
    viewModel: DiagnosticViewModel,
    focus: PollingFocus
) {
    DisposableEffect(viewModel, focus) {
        // Runs on entry and again whenever viewModel or focus changes.
        viewModel.setFocus(focus)
        // Intentionally empty: the next screen's FocusEffect must overwrite the focus.
        onDispose { }
    }
}

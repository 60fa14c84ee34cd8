/*
 * Stops CSV recording by delegating directly to the view model's logger.
 */
package com.velmevex.consultdiag.viewmodel

internal class StopCsvRecordingTask(
    private val viewModel: DiagnosticViewModel,
) {
    fun run() {
        viewModel.csvLogger.stopRecording()
    }
}

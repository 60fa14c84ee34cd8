/*
 * Bundles terminal output, acceleration state and CSV logging status (recording flag, sample
 * count, session list) into one UiService stream, which combineUiState takes as its service input.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.AccelerationState
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.model.TerminalLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The first UiService waits for every source to emit once. After that, a sample count update on
 * its own re-emits with the latest values of the other four.
 */
internal fun combineUiService(
    terminalLines: Flow<List<TerminalLine>>,
    accelState: Flow<AccelerationState>,
    csvRecording: Flow<Boolean>,
    csvSamples: Flow<Int>,
    csvFileList: Flow<List<LogSessionInfo>>,
): Flow<UiService> =
    combine(terminalLines, accelState, csvRecording, csvSamples, csvFileList) { lines, accel, recording, samples, sessions ->
        UiService(
            terminal = lines,
            accel = accel,
            recording = recording,
            samples = samples,
            sessions = sessions,
        )
    }

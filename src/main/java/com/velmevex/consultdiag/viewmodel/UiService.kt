/*
 * Value snapshot of service-side UI state: terminal lines, acceleration state, recording flag,
 * sample count and saved log sessions.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.AccelerationState
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.model.TerminalLine

internal data class UiService(
    val terminal: List<TerminalLine>,
    val accel: AccelerationState,
    val recording: Boolean,
    val samples: Int,
    val sessions: List<LogSessionInfo>
)

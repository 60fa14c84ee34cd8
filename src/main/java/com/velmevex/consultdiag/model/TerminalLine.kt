/*
 * One timestamped terminal line, marked by direction and, by default, not as an error.
 */
package com.velmevex.consultdiag.model

data class TerminalLine(
    val timestamp: String,
    val text: String,
    val isOutgoing: Boolean,
    val isError: Boolean = false,
)

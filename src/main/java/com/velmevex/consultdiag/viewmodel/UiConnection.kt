package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.ConnectionStatus

/**
 * Immutable connection snapshot; produce changed states with copy(), not mutation.
 */
internal data class UiConnection(
    val status: ConnectionStatus,
    val ecu: Boolean,
    val demo: Boolean,
    val protocol: String,
    val voltage: Double
)

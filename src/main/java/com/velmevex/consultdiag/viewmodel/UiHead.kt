package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.ConnectionStatus

/**
 * Immutable header snapshot; produce changed states with copy(), not mutation.
 */
internal data class UiHead(
    val status: ConnectionStatus,
    val ecu: Boolean,
    val demo: Boolean,
    val protocol: String,
    val voltage: Double
)

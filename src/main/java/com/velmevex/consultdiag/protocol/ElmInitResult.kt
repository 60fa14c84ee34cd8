/*
 * Carries adapter initialization results: version, protocol text, optional battery voltage, ECU
 * connection flag.
 */
package com.velmevex.consultdiag.protocol

data class ElmInitResult(
    val elmVersion: String,
    val protocolDescription: String,
    val batteryVoltage: Double?,
    val ecuConnected: Boolean
)

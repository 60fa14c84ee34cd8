/*
 * Immutable snapshot of an SRS module's state: status and lamp flags, belt and occupancy flags,
 * battery voltage, circuits and DTCs, plus a raw hex string and an update time in milliseconds.
 */
package com.velmevex.consultdiag.model

/**
 * Defaults describe a module that has not responded, with every flag false, empty lists, zero
 * voltage and zero update time.
 */
data class SrsData(
    val isResponding: Boolean = false,
    val layoutVerified: Boolean = false,
    val busDescription: String = "CAN 752/772",
    val systemOk: Boolean = false,
    val warningLampOn: Boolean = false,
    val crashDataRecorded: Boolean = false,
    val batteryVoltage: Double = 0.0,
    val driverBeltBuckled: Boolean = false,
    val passengerBeltBuckled: Boolean = false,
    val passengerOccupied: Boolean = false,
    val circuits: List<SrsCircuit> = emptyList(),
    val dtcs: List<DtcCode> = emptyList(),
    val rawHex: String = "",
    val lastUpdateMs: Long = 0L,
)

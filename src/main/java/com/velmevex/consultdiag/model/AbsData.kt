package com.velmevex.consultdiag.model

/**
 * Real-time ABS / VDC data for the wheel-speed grid + dashboard.
 *
 * Wheel speed fields are in km/h, brake pressure in MPa, yaw rate in °/s,
 * lateral accel in g. All defaults zero / false / empty.
 */
data class AbsData(
    /** True while the ABS module is responding. */
    val isResponding: Boolean = false,

    // Wheel speeds (km/h)
    val wheelFlKmh: Double = 0.0,
    val wheelFrKmh: Double = 0.0,
    val wheelRlKmh: Double = 0.0,
    val wheelRrKmh: Double = 0.0,

    /** Largest difference between wheel speeds. */
    val maxWheelDeltaKmh: Double = 0.0,

    // Master cylinder + sensor state
    val brakePressureMpa: Double = 0.0,
    val stopLampOn: Boolean = false,
    val steeringAngleDeg: Double = 0.0,
    val yawRateDegS: Double = 0.0,
    val lateralG: Double = 0.0,
    val pumpMotorActive: Boolean = false,
    val absWarningLamp: Boolean = false,
    val vdcWarningLamp: Boolean = false,

    val batteryVoltage: Double = 0.0,

    /** DTCs reported by the ABS module. */
    val dtcs: List<DtcCode> = emptyList(),

    /** Raw UDS steering-angle value. */
    val udsSteeringRaw: Int? = null,
    /** Raw UDS master-cylinder pressure value. */
    val udsPressureRaw: Int? = null,
    /** Supply / reference voltage. */
    val udsSupplyV: Double? = null,
    /** Additional UDS data identifiers and their values. */
    val udsExtraDids: Map<String, String> = emptyMap(),

    /** One-line scan status summary; "" by default. */
    val lidScanStatus: String = "",

    /** Last raw response line. */
    val rawHex: String = "",
    val lastUpdateMs: Long = 0L,
)

/*
 * Immutable snapshot of body control module readings (doors, lights, ignition, key fob, battery,
 * comfort settings, trouble codes, raw hex) with probed LID lists and an update time.
 */
package com.velmevex.consultdiag.model

/**
 * Every field has a default, so BcmData() is a blank, non-responding state; comfortSupported alone
 * among the flags starts true.
 */
data class BcmData(
    val isResponding: Boolean = false,
    val statusDataTrusted: Boolean = false,
    val comfortSupported: Boolean = true,
    val doors: BcmDoorsState = BcmDoorsState(),
    val lights: BcmLightsState = BcmLightsState(),
    val ignitionState: String = "—",
    val keyFobDetected: Boolean = false,
    val batteryVoltage: Double = 0.0,
    val comfortSettings: BcmComfortSettings = BcmComfortSettings(),
    val lastActionStatus: String = "",
    val dtcs: List<DtcCode> = emptyList(),
    val raw2101Hex: String = "",
    val rawHex: String = "",
    /** Supported BCM 0x21 LIDs. */
    val supported21Lids: List<String> = emptyList(),
    /** Supported BCM 0x30 LIDs. */
    val supported30Lids: List<String> = emptyList(),
    /** BCM 0x3B LID probe results. */
    val supported3BLids: List<String> = emptyList(),
    val lastUpdateMs: Long = 0L,
)

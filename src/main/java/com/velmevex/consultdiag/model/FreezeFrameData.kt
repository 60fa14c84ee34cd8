/*
 * Snapshot of readings kept with a trouble code; every field has a default, so an empty instance
 * shows the no-data text and zeros.
 */
package com.velmevex.consultdiag.model

data class FreezeFrameData(
    val dtcCode: String = "Нет данных",
    val engineRpm: Int = 0,
    val speedKmh: Int = 0,
    val coolantTempC: Double = 0.0,
    val calculatedLoadPercent: Double = 0.0,
    val stftBank1Percent: Double = 0.0,
    val ltftBank1Percent: Double = 0.0,
    val intakeTempC: Double = 0.0,
    val batteryVoltage: Double = 0.0
)

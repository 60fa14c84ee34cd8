/*
 * One sensor reading: a nullable raw value beside its preformatted text, bounds and an optional
 * history that defaults to empty.
 */
package com.velmevex.consultdiag.model

data class SensorItem(
    val id: String,
    val name: String,
    val isNissanConsult: Boolean,
    val module: EcuModule,
    val pidCommand: String,
    val value: Double?,
    val formattedValue: String,
    val unit: String,
    val min: Double,
    val max: Double,
    val history: List<Float> = emptyList()
)

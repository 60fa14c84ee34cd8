/*
 * Names a sensor, a comparison direction and the threshold that trips it.
 */
package com.velmevex.consultdiag.analysis

data class TriggerCondition(
    val id: String,
    val sensorId: String,
    val comparator: AlertComparator,
    val threshold: Double,
    val titleRu: String,
)

package com.velmevex.consultdiag.analysis

/**
 * A single alert rule.
 */
data class AlertRule(
    val id: String,
    val sensorId: String,
    val labelRu: String,
    val comparator: AlertComparator,
    val threshold: Double,
    val cooldownSec: Int = 60,
    val enabled: Boolean = true,
    val speak: Boolean = true,
)

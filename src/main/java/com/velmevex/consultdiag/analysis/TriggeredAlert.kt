/*
 * Bundles an AlertRule with a reading value and Russian message text.
 */
package com.velmevex.consultdiag.analysis

data class TriggeredAlert(
    val rule: AlertRule,
    val value: Double,
    val messageRu: String,
)

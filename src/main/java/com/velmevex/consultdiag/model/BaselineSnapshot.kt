/*
 * Immutable saved reference readings; ltftB1 and ltftB2 default to null, while every other value
 * defaults to zero.
 */
package com.velmevex.consultdiag.model

data class BaselineSnapshot(
    val savedAt: Long = 0L,
    val priPressMpa: Double = 0.0,
    val secPressMpa: Double = 0.0,
    val cvtTempC: Double = 0.0,
    val gearRatio: Double = 0.0,
    val ltftB1: Double? = null,
    val ltftB2: Double? = null
)

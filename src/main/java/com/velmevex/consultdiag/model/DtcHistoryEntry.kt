/*
 * Stores one logged code with a Long timestamp; the module is a plain String rather than an
 * EcuModule.
 */
package com.velmevex.consultdiag.model

data class DtcHistoryEntry(
    val timestamp: Long,
    val module: String,
    val code: String,
    val status: String,
    val description: String
)

/*
 * Bundles one error-check result: a flag, raw and active hex, and summary text.
 */
package com.velmevex.consultdiag.protocol

data class GasErrorStatus(
    val hasErrors: Boolean,
    val rawHex: String,
    val activePayloadHex: String,
    val summaryRu: String,
)

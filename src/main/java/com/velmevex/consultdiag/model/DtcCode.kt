/*
 * Holds one trouble code tied to the EcuModule that reported it, with its status and description
 * text.
 */
package com.velmevex.consultdiag.model

data class DtcCode(
    val code: String,
    val module: EcuModule,
    val status: String,
    val descriptionRu: String
)

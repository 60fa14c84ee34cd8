/*
 * Bilingual answer option of a symptom node, optionally naming the next node's id.
 */
package com.velmevex.consultdiag.analysis

data class SymptomOption(
    val labelRu: String,
    val labelEn: String,
    val nextNodeId: String? = null
)

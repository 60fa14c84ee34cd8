package com.velmevex.consultdiag.analysis

/**
 * Узел «Дерева Симптомов».
 */
data class SymptomNode(
    val id: String,
    val questionRu: String,
    val questionEn: String,
    val options: List<SymptomOption> = emptyList(),
    val recommendationRu: String? = null,
    val recommendationEn: String? = null,
    val actionRoute: String? = null,
    val severity: Int = 0
)

package com.velmevex.consultdiag.analysis

/**
 * Результат срабатывания локального правила.
 */
data class RuleFinding(
    val id: String,
    val severity: Int,
    val title: String,
    val detail: String,
    val titleEn: String = title,
    val detailEn: String = detail
)

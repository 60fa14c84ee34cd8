/*
 * Holds one finding's id, severity and text, with English fields defaulting to the primary title
 * and detail.
 */
package com.velmevex.consultdiag.analysis

data class GasFinding(
    val id: String,
    val severity: Int,
    val title: String,
    val detail: String,
    val titleEn: String = title,
    val detailEn: String = detail,
)

/*
 * Pairs a route with Russian and English titles; the English title defaults to the Russian one.
 */
package com.velmevex.consultdiag.model

data class HomeTileSpec(
    val route: String,
    val titleRu: String,
    val titleEn: String = titleRu,
) {
    fun title(lang: AppLanguage): String = if (lang == AppLanguage.EN) titleEn else titleRu
}

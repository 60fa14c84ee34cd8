/*
 * Supported interface languages, each carrying a short code plus its display name in Russian and
 * in English.
 */
package com.velmevex.consultdiag.model

enum class AppLanguage(
    val code: String,
    val labelRu: String,
    val labelEn: String
) {
    RU(
        code = "ru",
        labelRu = "Русский",
        labelEn = "Russian"
    ),

    EN(
        code = "en",
        labelRu = "Английский",
        labelEn = "English"
    )
}

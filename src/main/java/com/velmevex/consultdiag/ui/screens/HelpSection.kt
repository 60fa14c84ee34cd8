/*
 * Pairs a help entry's title and body, each kept in two language variants.
 */
package com.velmevex.consultdiag.ui.screens

internal data class HelpSection(
    val titleRu: String,
    val titleEn: String,
    val bodyRu: String,
    val bodyEn: String
)

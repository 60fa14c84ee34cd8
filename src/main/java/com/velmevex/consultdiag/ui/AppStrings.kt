package com.velmevex.consultdiag.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

import com.velmevex.consultdiag.model.AppLanguage

/**
 * App-wide language for UI strings. Each string is given in RU and EN,
 * and the `tr(...)` helper picks the variant for the active language.
 */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.RU }

/**
 * Any language other than EN falls back to the Russian text, so new AppLanguage values show RU.
 */
@Composable
fun tr(ru: String, en: String): String = if (LocalAppLanguage.current == AppLanguage.EN) en else ru

/**
 * Non-composable variant for callers outside composition that pass the language explicitly.
 */
fun tr(ru: String, en: String, lang: AppLanguage): String = if (lang == AppLanguage.EN) en else ru

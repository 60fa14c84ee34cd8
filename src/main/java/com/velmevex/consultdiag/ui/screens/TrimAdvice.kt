/*
 * Holds one advice text together with the Compose Color it goes with.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.ui.graphics.Color

internal data class TrimAdvice(val text: String, val color: Color)

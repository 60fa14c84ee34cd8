/*
 * Shows a command string as small monospaced Material 3 text; being private, it can only be called
 * from within this file.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
private fun LevelizerCommandText(cmd: String) {
    Text(
        text = cmd,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace
    )
}

package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.ui.tr

@Composable
internal fun RowScope.CvtScreenKtCvtScreenButtonLabel(disabled: Boolean) {
    // The label names the action a tap performs, so a disabled item reads "Enable" and an enabled
    // one reads "Disable".
    Text(
        text = if (disabled) tr("Включить", "Enable") else tr("Отключить", "Disable"),
        color = Color.White,
        fontSize = 12.sp
    )
}

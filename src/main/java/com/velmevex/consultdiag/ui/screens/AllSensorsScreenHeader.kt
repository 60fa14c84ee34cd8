/*
 * Draws the two fixed rows at the top of a lazy sensor list, each followed by a divider. The first
 * row is tappable and calls the caller's reset callback. The second row shows a time string that
 * the caller supplies. It keeps no state of its own, so the shown time changes only when the
 * caller passes a new string.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.textPrimary

/** Заголовок списка датчиков: сброс статистики поездки и текущее время. */
@Composable
internal fun LazyItemScope.AllSensorsScreenHeader(onResetTripStats: () -> Unit, currentTimeStr: String) {
    // Clickable comes before padding, so taps anywhere in the padded area trigger onResetTripStats
    // at once, with no confirmation step.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onResetTripStats).padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(text = "Сброс расстояния, использованного топлива, средней скорости, среднего расхода топлива", color = textPrimary, fontSize = 14.sp)
    }
    HorizontalDivider(color = dividerColor)
    // SpaceBetween puts the label at the left edge of the full-width row and the time at the right
    // edge.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
      Text(text = "Текущее время", color = textPrimary, fontSize = 14.sp)
      Text(text = currentTimeStr, color = iconCyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    HorizontalDivider(color = dividerColor)
}

/*
 * Lays out a header row with the title and subtitle stacked on the left and a pill-shaped badge on
 * the right. The badge's text colour, border and 16% tinted fill all come from the single
 * statusColor. The caller picks both the badge text and its colour; BcmComfortScreen derives them
 * from whether the module responds and whether it has stored codes.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary

/**
 * Section title with a subtitle and a coloured status badge on the right.
 */
@Composable
fun SectionHeaderCard(
    title: String,
    subtitle: String,
    statusText: String,
    statusColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the badge does not need, so a long
        // subtitle wraps instead of squeezing the badge.
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textSecondary, fontSize = 12.sp)
        }
        // Keeps a fixed 8 dp gap so the badge never touches wrapped title text.
        Spacer(Modifier.width(8.dp))
        // Modifier order matters here: the tinted background and the border are drawn at the
        // badge's outer edge, and the padding then insets the text inside them.
        Text(
            statusText,
            modifier = Modifier
                .background(statusColor.copy(alpha = 0.16f), RoundedCornerShape(6.dp))
                .border(1.dp, statusColor, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = statusColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Draws the bordered, rounded dark panel that several screens share. InfoCard puts a semi-bold
 * title above content that the caller supplies. InfoLine is the row meant to fill that content: a
 * muted label on the left and a value on the right. Callers put InfoLine calls inside the content
 * lambda, so the card's 6 dp column spacing separates the lines.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary

/** A titled card of label/value lines, shared by the CVT, BCM and LPG screens. */
@Composable
fun InfoCard(title: String, content: @Composable () -> Unit) {
    // The background is drawn before the border, and the padding comes last, so the fill reaches
    // the card edge and the 12 dp inset sits inside the stroke.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
fun InfoLine(label: String, value: String, valueColor: Color = textPrimary) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // weight(1f) gives the label all width that the value does not need, so a long label wraps
        // while the value keeps its natural width at the right edge.
        Text(label, color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

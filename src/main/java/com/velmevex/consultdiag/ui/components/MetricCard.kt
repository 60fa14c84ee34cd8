/*
 * Renders a compact value tile whose colours resolve through the Unspecified sentinel. The caller
 * passes only the colours it wants to override, and takeOrElse falls through to the next choice.
 * The optional subtitle adds a third line only when it is non-null.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textSecondary

/**
 * A titled value card. The value takes [valueColor], else [accentColor], else cyan; the border
 * takes [accentColor] when given.
 */
@Composable
fun MetricCard(
    title: String,
    value: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    valueColor: Color = Color.Unspecified,
    accentColor: Color = Color.Unspecified
) {
    Column(
        modifier = modifier
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, accentColor.takeOrElse { dividerColor }, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // The title is capped at two lines with an ellipsis, so a long label cannot push the value
        // out of view.
        Text(title, color = textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Example: valueColor unset and accentColor red give a red value and a red border. Both
        // unset give a cyan value and a divider-coloured border.
        Text(
            value,
            color = valueColor.takeOrElse { accentColor.takeOrElse { iconCyan } },
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        if (subtitle != null) {
            Text(subtitle, color = textSecondary, fontSize = 11.sp)
        }
    }
}

/*
 * Draws a card that overlays two float series as line charts, with a legend above showing each
 * series' latest value. Each series is scaled on its own to its own min and max, so the two lines
 * share the canvas but not a y-axis. A series with fewer than two points draws no line. If both
 * series are that short, a "no data" placeholder of the same height replaces the canvas and the
 * footer. Otherwise a footer states the scaling rule and the raw point counts.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.ui.tr
import java.util.Locale

@Composable
fun OverlayTelemetryChart(
    seriesA: List<Float>,
    seriesB: List<Float>,
    colorA: Color,
    colorB: Color,
    labelA: String,
    labelB: String,
    modifier: Modifier = Modifier,
    height: Dp = 180.dp
) {
    // Two points are the minimum for a line segment. A one-point series still shows its value in
    // the legend but is not plotted.
    val hasA = seriesA.size >= 2
    val hasB = seriesB.size >= 2

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The legend uses the last element as the current value, so it reads null for an empty
            // list.
            LegendEntry(
                color = colorA,
                label = labelA,
                currentValue = seriesA.lastOrNull(),
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(10.dp))
            LegendEntry(
                color = colorB,
                label = labelB,
                currentValue = seriesB.lastOrNull(),
                modifier = Modifier.weight(1f)
            )
        }

        // The placeholder appears only when both series are too short. If just one qualifies, the
        // canvas is drawn with that line alone.
        if (!hasA && !hasB) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tr(ru = "нет данных", en = "no data"),
                    color = textSecondary,
                    fontSize = 13.sp
                )
            }
        } else {
            // The vertical padding comes after the height, so it shrinks the drawing area by 2dp
            // at top and bottom. This keeps the top and bottom grid lines and the stroke caps from
            // being clipped.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(horizontal = 0.dp, vertical = 2.dp)
            ) {
                // Four rows at fractions 0, 1/3, 2/3 and 1 give lines at the top edge, two
                // interior thirds and the bottom edge. For a height of 180 they fall at 0, 60, 120
                // and 180.
                for (row in 0..3) {
                    val y = size.height * (row / 3f)
                    drawLine(
                        color = dividerColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1f
                    )
                }

                if (hasA) {
                    drawNormalizedSeries(
                        values = seriesA,
                        color = colorA
                    )
                }
                if (hasB) {
                    drawNormalizedSeries(
                        values = seriesB,
                        color = colorB
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = tr(
                        ru = "нормировка: min/max по каждому ряду",
                        en = "scale: min/max per series"
                    ),
                    color = textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // These are raw list sizes, so a series that was not plotted still reports its
                // count, for example 1.
                Text(
                    text = tr(
                        ru = "точек: ${seriesA.size} / ${seriesB.size}",
                        en = "points: ${seriesA.size} / ${seriesB.size}"
                    ),
                    color = textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun LegendEntry(
    color: Color,
    label: String,
    currentValue: Float?,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color, CircleShape)
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = currentValue?.let { String.format(Locale.US, "%.1f", it) } ?: "—",
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Draws the series scaled to its own min/max range across the full canvas.
private fun DrawScope.drawNormalizedSeries(
    values: List<Float>,
    color: Color
) {
    // A single point would make the denominator below zero, and the x division would yield NaN.
    if (values.size < 2) return
    val min = values.minOrNull() ?: 0f
    val max = values.maxOrNull() ?: 1f
    // A flat series such as [5, 5, 5] has a span of 0. It falls back to a range of 1, so every
    // point normalizes to 0 and the line sits along the bottom edge.
    val range = (max - min).takeIf { it > 0.001f } ?: 1f

    val path = Path()
    val denom = (values.size - 1).toFloat()
    values.forEachIndexed { index, value ->
        val x = size.width * index / denom
        // Clamping to 0..1 keeps every y within the canvas bounds.
        val normalized = ((value - min) / range).coerceIn(0f, 1f)
        // Canvas y grows downward, so the value is inverted. The series max (normalized 1) lands
        // at y 0, the top, and the min lands at the bottom.
        val y = size.height * (1f - normalized)
        // The first point starts the path without drawing. Every later point adds a straight
        // segment from the previous one.
        if (index == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }

    drawPath(
        path = path,
        color = color,
        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
    )
}

/*
 * Plots one list of floats as a polyline in a fixed 140 dp panel, over four horizontal grid lines.
 * The vertical scale is worked out again from the data on every draw, so the lowest sample touches
 * the bottom and the highest touches the top. Samples are spread evenly along x by index, whatever
 * their timing.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.ui.tr

/**
 * A line chart of one series, scaled to its own min/max. Fewer than two points show "no data".
 */
@Composable
fun LiveTelemetryChart(
    data: List<Float>,
    lineColor: Color = Color.Unspecified,
    modifier: Modifier = Modifier
) {
    // The default Unspecified colour falls back to the theme cyan.
    val color = lineColor.takeOrElse { iconCyan }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(140.dp)
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // One point cannot form a segment, and the step below would divide by zero, so lists of
        // size 0 or 1 show the placeholder instead.
        if (data.size < 2) {
            Text(tr(ru = "нет данных", en = "no data"), color = textSecondary, fontSize = 13.sp)
        } else {
            val grid = dividerColor
            // 140 dp less 8 dp of padding at top and bottom leaves exactly 124 dp, so the canvas
            // fills the padded area.
            Canvas(Modifier.fillMaxWidth().height(124.dp)) {
                for (row in 0..3) {
                    val y = size.height * (row / 3f)
                    drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                }
                val min = data.min()
                val max = data.max()
                // A flat series gives max - min = 0. Using 1 instead avoids a division by zero,
                // and the line is drawn along the bottom because every (v - min) is 0.
                val range = (max - min).takeIf { it > 0.001f } ?: 1f
                val step = size.width / (data.size - 1)
                val path = Path()
                data.forEachIndexed { i, v ->
                    val x = step * i
                    // Canvas y grows downward, so the normalised value is flipped. For example,
                    // with min 10, max 30 and a height of 124 px, v = 20 gives 0.5 and y = 62; v =
                    // 30 gives y = 0.
                    val y = size.height * (1f - ((v - min) / range).coerceIn(0f, 1f))
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            }
        }
    }
}

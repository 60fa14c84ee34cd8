/*
 * Turns a Document of titled sections and label/value rows into PDF bytes using Android's
 * PdfDocument. buildLines flattens the sections into one list of text lines: a bold header for
 * each section, then its wrapped rows, then a blank spacer. PdfLayout.paginate then splits that
 * list into pages with a fixed line count. build draws each page with the lines in section or body
 * paint and a footer rule with the page number and total; only the first page gets the title
 * block. Every page is finished before the document is written to a byte array and closed.
 */
package com.velmevex.consultdiag.data

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.velmevex.consultdiag.analysis.PdfLayout
import java.io.ByteArrayOutputStream

/**
 * Builds a text-only A4 portrait PDF report from a [Document].
 */
class PdfReportBuilder {

    /**
     * Input to build; the footer text is repeated on every page, followed by that page's number
     * and the total page count.
     */
    data class Document(
        val title: String,
        val subtitle: String,
        val sections: List<Section>,
        val footer: String = "Nissan Consult Diag",
    )

    data class Section(
        val title: String,
        val rows: List<Row>,
    )

    data class Row(val label: String, val value: String)

    fun build(document: Document): ByteArray {
        val doc = PdfDocument()
        try {
            val lines = buildLines(document)
            val headerHeight = 70
            val footerHeight = 34
            val lineHeight = 15f
            // Worked example: 842 - 2*40 - 70 - 34 = 658 points, and 658 / 15 truncates to 43
            // lines per page; the floor of 5 only matters if these constants shrink.
            val usable = PAGE_HEIGHT - 2 * MARGIN - headerHeight - footerHeight
            val linesPerPage = (usable / lineHeight).toInt().coerceAtLeast(5)
            val pages = PdfLayout.paginate(lines, linesPerPage)

            val titlePaint = Paint().apply {
                isAntiAlias = true
                color = Color.rgb(14, 34, 46)
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
            }
            val sectionPaint = Paint().apply {
                isAntiAlias = true
                color = Color.rgb(11, 110, 153)
                textSize = 12.5f
                typeface = Typeface.DEFAULT_BOLD
            }
            val bodyPaint = Paint().apply {
                isAntiAlias = true
                color = Color.rgb(26, 43, 54)
                textSize = 10.5f
            }
            val mutedPaint = Paint().apply {
                isAntiAlias = true
                color = Color.rgb(90, 107, 120)
                textSize = 9f
            }
            val rulePaint = Paint().apply { color = Color.rgb(201, 214, 223); strokeWidth = 0.8f }

            pages.forEachIndexed { pageIdx, pageLines ->
                val pageInfo = PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH,
                    PAGE_HEIGHT,
                    pageIdx + 1,
                ).create()
                val page = doc.startPage(pageInfo)
                val canvas = page.canvas

                if (pageIdx == 0) {
                    canvas.drawText(document.title, MARGIN.toFloat(), 58f, titlePaint)
                    canvas.drawText(
                        PdfLayout.sanitize(document.subtitle),
                        MARGIN.toFloat(),
                        76f,
                        mutedPaint,
                    )
                    canvas.drawLine(
                        MARGIN.toFloat(),
                        86f,
                        (PAGE_WIDTH - MARGIN).toFloat(),
                        86f,
                        rulePaint,
                    )
                }

                // Only the first page draws the title, subtitle and rule, with the rule at y 86,
                // so its lines start lower (40 + 70 = 110) than on later pages (40 + 24 = 64).
                var y = (if (pageIdx == 0) headerHeight else 24).toFloat() + MARGIN
                pageLines.forEach { line ->
                    val paint = if (line.bold) sectionPaint else bodyPaint
                    canvas.drawText(
                        PdfLayout.sanitize(line.text),
                        MARGIN.toFloat(),
                        y,
                        paint,
                    )
                    y += lineHeight
                }

                // Footer
                val footerText = "${document.footer} • стр. ${pageIdx + 1} из ${pages.size}"
                // The rule sits 6 points below the footer text baseline, which is at 842 - 34 =
                // 808.
                canvas.drawLine(
                    MARGIN.toFloat(),
                    (PAGE_HEIGHT - footerHeight + 6).toFloat(),
                    (PAGE_WIDTH - MARGIN).toFloat(),
                    (PAGE_HEIGHT - footerHeight + 6).toFloat(),
                    rulePaint,
                )
                canvas.drawText(
                    footerText,
                    MARGIN.toFloat(),
                    (PAGE_HEIGHT - footerHeight).toFloat(),
                    mutedPaint,
                )

                // PdfDocument needs each page finished before the next startPage and before
                // writeTo, which is only reached after the loop.
                doc.finishPage(page)
            }

            return ByteArrayOutputStream().use { out ->
                doc.writeTo(out)
                out.toByteArray()
            }
        } finally {
            // Runs even when drawing or writing throws, so the PdfDocument is always released.
            doc.close()
        }
    }

    private fun buildLines(document: Document): List<PdfLayout.Line> {
        // The character budget is computed for the 10.5 body text size used by bodyPaint; section
        // titles are added without wrapping.
        val maxChars = PdfLayout.charsPerLine(PAGE_WIDTH, MARGIN, 10.5f)
        val lines = mutableListOf<PdfLayout.Line>()
        for (section in document.sections) {
            // Section header
            lines += PdfLayout.Line(section.title, bold = true)
            for (row in section.rows) {
                val label = row.label.trim()
                // A blank value becomes a dash, so Row(" RPM ", " ") prints as "RPM: —".
                val value = row.value.trim().ifEmpty { "—" }
                // Rows without a label are printed as the bare value.
                val normalized = if (label.isEmpty()) value else "$label: $value"
                val wrapped = PdfLayout.wrap(normalized, maxChars)
                wrapped.forEach { lines += PdfLayout.Line(it) }
            }
            // Spacer between sections.
            lines += PdfLayout.Line("")
        }
        return lines
    }

    private companion object {
        /**
         * A4 portrait measured in PDF points, where one point is 1/72 inch.
         */
        const val PAGE_WIDTH = 595
        const val PAGE_HEIGHT = 842
        const val MARGIN = 40
    }
}

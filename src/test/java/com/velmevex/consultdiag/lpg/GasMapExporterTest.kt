/*
 * Checks GasMapExporter's three CSV layouts for the same cells.
 */
package com.velmevex.consultdiag.lpg

import com.velmevex.consultdiag.analysis.GasMapExporter
import com.velmevex.consultdiag.model.GasTuneCell
import org.junit.Assert.assertEquals
import org.junit.Test

class GasMapExporterTest {
    /**
     * Each cell holds rpm band, load band, two values and two counts. The delta is the second
     * value minus the first, so 3.0 − 2.0 gives 1.0 and factor 101.0.
     */
    private val cells = listOf(GasTuneCell(2, 1, 1.0, -2.0, 3, 3), GasTuneCell(0, 5, 0.0, 4.25, 3, 3), GasTuneCell(0, 0, 2.0, 3.0, 3, 3))

    @Test
    fun longTableOneRowPerCellInBandOrder() {
        assertEquals(
            "rpm_from,rpm_to,load_from_pct,load_to_pct,delta_pct,correction_factor\n" +
                "500,1200,0,20,1.0,101.0\n500,1200,100,120,4.3,104.3\n1900,2600,20,40,-3.0,97.0\n",
            GasMapExporter.toLongCsv(cells)
        )
    }

    @Test
    fun matrixAndStagTablesLeaveUnmeasuredCellsEmpty() {
        // Rows follow rpm band, with band 0 being 500–1200. Bands without cells are left empty or
        // out. toStagLikeCsv uses semicolons and puts factors after three header lines.
        assertEquals("rpm\\load,0-20,20-40,40-60,60-80,80-100,100+\n500-1200,1.0,,,,,4.3\n1900-2600,,-3.0,,,,\n", GasMapExporter.toMatrixCsv(cells))
        assertEquals("500-1200;101.0;;;;;104.3\n1900-2600;;97.0;;;;\n", GasMapExporter.toStagLikeCsv(cells).lines().drop(3).joinToString("\n"))
        assertEquals("rpm\\load,0-20,20-40,40-60,60-80,80-100,100+\n", GasMapExporter.toMatrixCsv(emptyList()))
    }
}

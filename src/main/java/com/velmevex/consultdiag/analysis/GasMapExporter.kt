package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.GasTuneCell
import java.util.Locale

/**
 * Сериализация ГБО-карты в CSV.
 *
 * Корректирующий фактор: 100 = без изменений, 105 = +5% к подаче газа
 * (delta + 100). Числа форматируются через [Locale.US].
 */
object GasMapExporter {

    /** Шаг зоны по оборотам, об/мин. */
    const val RPM_STEP = 700

    /** Смещение первой зоны от нуля, об/мин. */
    const val RPM_OFFSET = 500

    /** Шаг зоны по нагрузке, %. */
    const val LOAD_STEP = 20

    /** Число зон по оборотам. */
    const val RPM_BANDS = 8

    /** Число зон по нагрузке. */
    const val LOAD_BANDS = 6

    private const val LONG_HEADER =
        "rpm_from,rpm_to,load_from_pct,load_to_pct,delta_pct,correction_factor"

    /**
     * «Длинная» таблица — одна строка = одна ячейка: диапазоны оборотов и нагрузки,
     * поправка в % и корректирующий фактор.
     */
    fun toLongCsv(cells: List<GasTuneCell>): String {
        val sb = StringBuilder(LONG_HEADER).append('\n')
        for (c in cells.sortedWith(CELL_ORDER)) {
            // Example: rpmBand 2 gives 500 + 2*700 = 1900, so the range is 1900-2600.
            val rpmFrom = RPM_OFFSET + c.rpmBand * RPM_STEP
            val loadFrom = c.loadBand * LOAD_STEP
            sb.append(String.format(
                Locale.US, "%d,%d,%d,%d,%.1f,%.1f\n",
                rpmFrom, rpmFrom + RPM_STEP, loadFrom, loadFrom + LOAD_STEP,
                c.delta, c.delta + 100.0,
            ))
        }
        return sb.toString()
    }

    private const val MATRIX_HEADER = "rpm\\load,0-20,20-40,40-60,60-80,80-100,100+"

    /**
     * Широкая матрица: строка = диапазон оборотов, столбец = нагрузочная зона.
     * Значение — поправка состава в % (delta). Пустая ячейка = зона не измерена.
     */
    fun toMatrixCsv(cells: List<GasTuneCell>): String {
        // With duplicate (rpmBand, loadBand) pairs, associateBy keeps the last cell.
        val byKey = cells.associateBy { it.rpmBand to it.loadBand }
        // Rows cover only rpm bands that have cells. Empty input yields just the header.
        val rpmBands = byKey.keys.map { it.first }.distinct().sorted()
        val sb = StringBuilder(MATRIX_HEADER).append('\n')
        for (ri in rpmBands) {
            sb.append(rpmLabel(ri))
            // Only load bands 0 until LOAD_BANDS become columns, so cells with any other loadBand
            // are left out.
            for (li in 0 until LOAD_BANDS) {
                sb.append(',')
                // A missing cell leaves an empty field between separators.
                byKey[ri to li]?.let { sb.append(oneDecimal(it.delta)) }
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    private const val STAG_HEADER = "rpm\\load;0;20;40;60;80;100"

    /**
     * Таблица с разделителем «;»: строка = диапазон оборотов, столбец = нагрузочная зона,
     * значения = delta + 100 (корректирующий фактор). Пустая ячейка = зона не измерена.
     */
    fun toStagLikeCsv(cells: List<GasTuneCell>): String {
        val byKey = cells.associateBy { it.rpmBand to it.loadBand }
        val rpmBands = byKey.keys.map { it.first }.distinct().sorted()
        val sb = StringBuilder()
        sb.append("# Nissan Consult Diag — карта поправок ГБО\n")
        sb.append("# correction_factor: 100 = без изменений, 105 = +5% подачи газа\n")
        sb.append(STAG_HEADER).append('\n')
        for (ri in rpmBands) {
            sb.append(rpmLabel(ri))
            for (li in 0 until LOAD_BANDS) {
                sb.append(';')
                // Example: delta -3.0 is written as 97.0.
                byKey[ri to li]?.let { sb.append(oneDecimal(it.delta + 100.0)) }
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    /** Диапазон оборотов зоны строкой, напр. "500-1200". */
    private fun rpmLabel(rpmBand: Int): String {
        val from = RPM_OFFSET + rpmBand * RPM_STEP
        return "$from-${from + RPM_STEP}"
    }

    /**
     * Locale.US forces a '.' decimal point, so a locale decimal comma never splits a CSV field.
     */
    private fun oneDecimal(v: Double): String = String.format(Locale.US, "%.1f", v)

    /** Длинная таблица: сначала обороты, затем нагрузка. */
    private val CELL_ORDER: Comparator<GasTuneCell> =
        compareBy({ it.rpmBand }, { it.loadBand })
}

/*
 * Computes how far each maintenance item is from its next replacement, by distance and by calendar
 * time, from the odometer reading and stored replacement marks. Marks persist as one text string:
 * encodeMarks writes it and decodeMarks reads it back. decodeMarks drops unknown items and entries
 * with neither distance nor date. evaluate keeps the newest mark per item through latestByItem,
 * derives remaining km and days from the two interval tables, grades each item by severity and
 * sorts the result. The item keys tie the interval tables, titles and marks together.
 */
package com.velmevex.consultdiag.analysis

import java.util.Locale

object MaintenanceSchedule {

    /** Default replacement intervals (km / months). */
    val defaultIntervalsKm: Map<String, Int> = linkedMapOf(
        "cvt_fluid" to 60_000,
        "engine_oil" to 10_000,
        "drive_belt" to 90_000,
        "brake_fluid" to 40_000,
        "spark_plugs" to 60_000,
        "cabin_filter" to 20_000,
        "gas_filter" to 15_000
    )

    /**
     * An item missing from this table gets 0 months in evaluate, so its due date would equal its
     * mark date.
     */
    val defaultIntervalsMonths: Map<String, Int> = linkedMapOf(
        "cvt_fluid" to 48,
        "engine_oil" to 12,
        "drive_belt" to 72,
        "brake_fluid" to 24,
        "spark_plugs" to 60,
        "cabin_filter" to 12,
        "gas_filter" to 12
    )

    /**
     * decodeMarks accepts only items that are keys here, so a new item needs a title entry to
     * survive a round trip.
     */
    private val titlesRu = mapOf(
        "cvt_fluid" to "Масло вариатора (CVTF)",
        "engine_oil" to "Масло двигателя",
        "drive_belt" to "Ремень привода навесного",
        "brake_fluid" to "Тормозная жидкость",
        "spark_plugs" to "Свечи зажигания",
        "cabin_filter" to "Салонный фильтр",
        "gas_filter" to "Газовый фильтр"
    )

    data class Mark(val item: String, val km: Double? = null, val dateMs: Long? = null)

    data class Due(
        val item: String,
        val titleRu: String,
        val remainingKm: Int?,
        val remainingDays: Int?,
        val severity: Int,
        val detailRu: String
    )

    fun titleFor(item: String): String = titlesRu[item] ?: item

    /**
     * Each mark becomes "item|km|dateMs", with null fields left empty and marks joined by ";". For
     * example, Mark("engine_oil", 52000.0, null) gives "engine_oil|52000|".
     */
    fun encodeMarks(marks: List<Mark>): String = marks.joinToString(";") {
        "${it.item}|${it.km?.let { km -> fmt(km) } ?: ""}|${it.dateMs ?: ""}"
    }

    fun decodeMarks(text: String): List<Mark> {
        if (text.isBlank()) return emptyList()
        return text.split(";").mapNotNull { chunk ->
            val parts = chunk.split("|")
            // A chunk with fewer than three fields is skipped, and any extra fields are ignored.
            if (parts.size < 3) return@mapNotNull null
            val item = parts[0].trim()
            if (item.isEmpty() || !titlesRu.containsKey(item)) return@mapNotNull null
            val km = parts[1].trim().toDoubleOrNull()
            val dateMs = parts[2].trim().toLongOrNull()
            if (km == null && dateMs == null) null else Mark(item, km, dateMs)
        }
    }

    fun latestByItem(marks: List<Mark>): Map<String, Mark> {
        val out = linkedMapOf<String, Mark>()
        for (m in marks) {
            val prev = out[m.item]
            // A missing date counts as 0, so a dated mark beats an undated one. On equal dates,
            // the later mark in the list wins.
            if (prev == null || (m.dateMs ?: 0L) >= (prev.dateMs ?: 0L)) {
                out[m.item] = m
            }
        }
        return out
    }

    /**
     * Evaluate maintenance due list from odometer (km) and stored marks.
     */
    fun evaluate(
        odometerKm: Double,
        nowMs: Long,
        marks: List<Mark>,
        gasInstalled: Boolean,
        warnKm: Int = 1_000,
        warnDays: Int = 30
    ): List<Due> {
        val latest = latestByItem(marks)
        // The output is sorted by severity, highest first, then by remaining km, lowest first.
        // Items without km come last within their severity.
        return defaultIntervalsKm.mapNotNull { (item, intervalKm) ->
            if (item == "gas_filter" && !gasInstalled) return@mapNotNull null
            val months = defaultIntervalsMonths[item] ?: 0
            val mark = latest[item]
            // Interval 10,000, mark at 52,000 and odometer 60,500 give 1,500 km left. A negative
            // value means overdue, and toInt truncates toward zero.
            val remainingKm = mark?.km?.let { intervalKm - (odometerKm - it) }?.toInt()
            val remainingDays = if (mark?.dateMs != null) {
                // A month counts as 30 days, so 12 months adds 360 days to the mark date. Division
                // truncates, so being half a day overdue still gives 0, which counts as due.
                val dueMs = mark.dateMs + months * 30L * 86_400_000L
                ((dueMs - nowMs) / 86_400_000L).toInt()
            } else null

            // An item never marked gets severity 0 and a prompt, so it sorts with items that are
            // not yet due.
            if (mark == null) {
                return@mapNotNull Due(
                    item, titleFor(item), null, null, 0,
                    "Нет отметки о замене — укажите пробег или дату"
                )
            }
            // Either measure can raise severity: 2 when at or past due, 1 when within warnKm or
            // warnDays, otherwise 0.
            val severity = when {
                (remainingKm != null && remainingKm <= 0) || (remainingDays != null && remainingDays <= 0) -> 2
                (remainingKm != null && remainingKm <= warnKm) || (remainingDays != null && remainingDays <= warnDays) -> 1
                else -> 0
            }
            val detail = buildString {
                val parts = mutableListOf<String>()
                if (remainingKm != null) {
                    parts.add(
                        if (remainingKm >= 0) "через $remainingKm км" else "просрочено на ${-remainingKm} км"
                    )
                }
                if (remainingDays != null) {
                    parts.add(
                        if (remainingDays >= 0) "через $remainingDays дн." else "просрочено на ${-remainingDays} дн."
                    )
                }
                // The fallback text appears only for a mark with neither km nor date, which
                // decodeMarks never produces.
                append(parts.joinToString(", ").ifEmpty { "Интервал не задан" })
            }
            Due(item, titleFor(item), remainingKm, remainingDays, severity, detail)
        }.sortedWith(compareByDescending<Due> { it.severity }.thenBy { it.remainingKm ?: Int.MAX_VALUE })
    }

    /**
     * Whole values print without decimals. Other values print with one decimal and a dot
     * separator, so 52000.46 becomes "52000.5".
     */
    private fun fmt(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else String.format(Locale.US, "%.1f", v)
}

/*
 * Converts alert rules to and from a line-based text form. encode writes one pipe-separated line
 * of eight fields per rule, and decode parses that text back into rules, dropping any line it
 * cannot read. Text fields are sanitised before they are written, so a separator or line break
 * inside a label cannot split a record. The object keeps no state: defaultRules and newId only
 * supply starting rules and fresh ids.
 */
package com.velmevex.consultdiag.analysis

import java.util.Locale
import java.util.UUID

/**
 * Text codec for user alert rules.
 */
object AlertRuleCodec {

    /**
     * decode rejects any line whose split count differs from this, so adding a field means
     * changing encode, decode and this count together.
     */
    private const val FIELD_COUNT = 8
    private const val FIELD_SEPARATOR = "|"
    /**
     * Pipes inside text fields become slashes, so a label "A|B" is stored and read back as "A/B".
     */
    private const val LABEL_PIPE_REPLACEMENT = "/"
    private const val DEFAULT_COOLDOWN_SEC = 60

    /** Built-in default rules (enabled and spoken). */
    val defaultRules: List<AlertRule> = listOf(
        AlertRule(
            id = "alert_cvt_temp",
            sensorId = "cvt_temp",
            labelRu = "Перегрев вариатора (CVTF)",
            comparator = AlertComparator.ABOVE,
            threshold = 110.0,
            cooldownSec = DEFAULT_COOLDOWN_SEC,
        ),
        AlertRule(
            id = "alert_ect",
            sensorId = "ect",
            labelRu = "Перегрев двигателя (ОЖ)",
            comparator = AlertComparator.ABOVE,
            threshold = 105.0,
            cooldownSec = DEFAULT_COOLDOWN_SEC,
        ),
        AlertRule(
            id = "alert_ltft_b1",
            sensorId = "ltft_b1",
            labelRu = "Обеднение смеси (LTFT B1)",
            comparator = AlertComparator.ABOVE,
            threshold = 15.0,
            cooldownSec = 90,
        ),
        AlertRule(
            id = "alert_speed",
            sensorId = "speed",
            labelRu = "Превышение скорости",
            comparator = AlertComparator.ABOVE,
            threshold = 130.0,
            cooldownSec = 120,
        ),
    )

    /** Serialise rules, one rule per line. */
    fun encode(rules: List<AlertRule>): String =
        rules.joinToString("\n") { rule ->
            listOf(
                rule.id.sanitizeField(),
                rule.sensorId.sanitizeField(),
                rule.labelRu.sanitizeField(),
                rule.comparator.name,
                rule.threshold.toString(),
                rule.cooldownSec.toString(),
                if (rule.enabled) "1" else "0",
                if (rule.speak) "1" else "0",
            ).joinToString(FIELD_SEPARATOR)
        }

    /** Deserialise stored text into rules; malformed lines are skipped. */
    fun decode(text: String): List<AlertRule> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<AlertRule>()
        // Stripping a leading byte-order mark keeps it from becoming part of the first rule's id.
        text.removePrefix("\uFEFF").lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            val parts = line.split(FIELD_SEPARATOR)
            // A line with 7 or 9 parts is skipped whole, not partly read.
            if (parts.size != FIELD_COUNT) return@forEach
            val id = parts[0].trim()
            val sensorId = parts[1].trim()
            if (id.isEmpty() || sensorId.isEmpty()) return@forEach
            // valueOf throws on an unknown name, and runCatching turns that into a skipped line.
            // Uppercasing with Locale.US lets "above" match ABOVE whatever the device locale is.
            val comparator = runCatching {
                AlertComparator.valueOf(parts[3].trim().uppercase(Locale.US))
            }.getOrNull() ?: return@forEach
            // Comma decimals are accepted, so "110,5" reads as 110.5. A threshold that still fails
            // to parse drops the line.
            val threshold = parts[4].trim().replace(',', '.').toDoubleOrNull() ?: return@forEach
            // Lines with the same id are all kept. A non-integer cooldown falls back to 60. The
            // flags are true only for exactly "1", so "true" reads as false.
            out += AlertRule(
                id = id,
                sensorId = sensorId,
                labelRu = parts[2].trim(),
                comparator = comparator,
                threshold = threshold,
                cooldownSec = parts[5].trim().toIntOrNull() ?: DEFAULT_COOLDOWN_SEC,
                enabled = parts[6].trim() == "1",
                speak = parts[7].trim() == "1",
            )
        }
        return out
    }

    /** Generate a random id for a newly created rule. */
    fun newId(): String = "rule_" + UUID.randomUUID().toString().replace("-", "").take(8)

    /**
     * Trimming here matches the trim in decode, so fields round-trip unchanged apart from pipes
     * and line breaks.
     */
    private fun String.sanitizeField(): String =
        replace(FIELD_SEPARATOR, LABEL_PIPE_REPLACEMENT)
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
}

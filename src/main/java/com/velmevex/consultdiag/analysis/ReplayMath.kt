package com.velmevex.consultdiag.analysis

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Математика реплея: индексы, позиции scrub-бара, окна и вехи.
 * Устойчива к пустым и экстремальным сериям.
 */
object ReplayMath {

    /**
     * Индекс точки данных, соответствующий позиции ползунка scrub'а [progress] (0f..1f).
     * Устойчиво к progress не в [0,1] (зажимается) и к пустой/однородной серии.
     */
    fun indexForProgress(size: Int, progress: Float): Int {
        // This also covers size 0, where 0 is returned even though no index exists.
        if (size <= 1) return 0
        val clamped = when {
            // NaN fails every comparison, so it is mapped to 0 explicitly.
            progress.isNaN() -> 0f
            progress < 0f -> 0f
            progress > 1f -> 1f
            else -> progress
        }
        // For example, size 11 with progress 0.34 gives 3.4, which rounds to index 3.
        val idx = (clamped * (size - 1)).roundToInt()
        return idx.coerceIn(0, size - 1)
    }

    /** Обратное преобразование: индекс → нормированная позиция scrub-бара [0..1]. */
    fun progressForIndex(size: Int, index: Int): Float {
        if (size <= 1) return 0f
        val i = index.coerceIn(0, size - 1)
        return i.toFloat() / (size - 1).toFloat()
    }

    /**
     * Окно из [windowSize] точек вокруг [centerIndex] для sparkline, сдвинутое внутрь серии у краёв.
     * Если точек меньше окна — отдаёт всё, что есть.
     */
    fun window(values: List<Float>, centerIndex: Int, windowSize: Int): List<Float> {
        if (values.isEmpty() || windowSize <= 0) return emptyList()
        if (values.size <= windowSize) return values.toList()
        val center = centerIndex.coerceIn(0, values.size - 1)
        val half = windowSize / 2
        // For example, size 100, window 10 and center 98 give start 93, clamped to 90, so the
        // window stays full length.
        val start = (center - half).coerceIn(0, values.size - windowSize)
        val end = start + windowSize
        return values.subList(start, end).toList()
    }

    /** Время семпла в секундах (`index × stepSec`), устойчиво к отрицательным/NaN входам. */
    fun timeSecAt(index: Int, stepSec: Double): Double {
        val safeIdx = if (index < 0) 0 else index
        val safeStep = if (stepSec.isNaN() || stepSec.isInfinite() || stepSec <= 0.0) 0.0 else stepSec
        return safeIdx * safeStep
    }

    /** Ближайшая веха MARK к [index] — для заголовка; null если вех нет. */
    fun nearestMarker(markers: List<Pair<Int, String>>, index: Int): Pair<Int, String>? {
        if (markers.isEmpty()) return null
        // On a tie in distance, the earlier marker in the list wins.
        return markers.minBy { abs(it.first - index) }
    }
}

/*
 * Holds one named column of float samples read from a log file, with its row count.
 */
package com.velmevex.consultdiag.model

data class LogSeries(
    val fileName: String,
    val filePath: String = "",
    val column: String,
    val values: List<Float>,
    val rows: Int
)

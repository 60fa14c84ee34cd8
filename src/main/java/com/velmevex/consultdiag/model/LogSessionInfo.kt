/*
 * Describes one log file by its name, path, size in bytes and a timestamp label.
 */
package com.velmevex.consultdiag.model

data class LogSessionInfo(
    val fileName: String,
    val filePath: String,
    val sizeBytes: Long,
    val timestampLabel: String
)

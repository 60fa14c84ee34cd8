package com.velmevex.consultdiag.protocol

import kotlinx.coroutines.flow.SharedFlow

/**
 * Байтовый канал к газовому ЭБУ (SPP или BLE).
 * Входящие данные приходят в [frames] hex-кусками в том виде, в каком их отдал канал.
 */
interface GasAdapterTransport {
    val name: String
    val frames: SharedFlow<String>
    val errors: SharedFlow<String>
    val isConnected: Boolean

    /** Открывает канал; возвращает строки для лога. */
    suspend fun connect(): List<String>
    suspend fun disconnect()
    suspend fun writeHex(hex: String): Boolean
}

/** Байты в hex через пробел, например "AC 00 00 04". */
fun bytesToHex(bytes: ByteArray, length: Int = bytes.size): String =
    (0 until length).joinToString(" ") { "%02X".format(bytes[it].toInt() and 0xFF) }

/** Hex-строка (пробелы допускаются) в байты; null, если это не hex. */
fun hexToBytes(hex: String): ByteArray? {
    val clean = hex.filterNot { it.isWhitespace() }
    if (clean.length % 2 != 0) return null
    val out = ByteArray(clean.length / 2)
    for (i in out.indices) {
        out[i] = (clean.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null).toByte()
    }
    return out
}

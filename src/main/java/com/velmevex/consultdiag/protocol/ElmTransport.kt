/*
 * Channel to an ELM adapter: connect, send text commands, read replies, disconnect.
 */
package com.velmevex.consultdiag.protocol

/**
 * Абстракция транспортного канала к адаптеру ELM.
 */
interface ElmTransport {
    suspend fun connect()
    suspend fun disconnect()
    fun isConnected(): Boolean
    val name: String
    suspend fun sendCommand(command: String, timeoutMs: Long = 2500L): String
    /**
     * Default returns empty text unless overridden.
     */
    suspend fun readRawStream(durationMs: Long): String = ""
}

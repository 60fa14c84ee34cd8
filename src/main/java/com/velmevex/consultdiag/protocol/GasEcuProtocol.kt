package com.velmevex.consultdiag.protocol

/** Протокол газового ЭБУ: кадры рукопожатия и опроса, разбор ответов. */
interface GasEcuProtocol {
    val id: String
    val name: String
    fun handshakeFrames(): List<String>
    fun pollFrames(): List<String> = emptyList()
    fun parse(frameHex: String): GasEcuReading?
}

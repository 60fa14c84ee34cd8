package com.velmevex.consultdiag.protocol

// Заглушка: кадры не разбираются, рукопожатие не отправляется.
object DigitronicIqStubProtocol : GasEcuProtocol {
    override val id = "raw_sniffer"
    override val name = "Сырой сниффер (без автоопроса)"

    override fun handshakeFrames(): List<String> = emptyList()

    /**
     * Always null, so no frame ever yields a reading.
     */
    override fun parse(frameHex: String): GasEcuReading? = null
}

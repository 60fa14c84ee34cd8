/*
 * Builds fixed request frames and decodes replies for a gas ECU serial protocol. Each packet is a
 * prefix, an address byte, a big-endian length, a command, a payload and a one-byte additive
 * checksum. handshakeFrames and pollFrames hand out the ready-made hex requests. D2FrameAssembler
 * cuts incoming hex text into whole, checksum-verified frames. parse decodes live readings from
 * command 0x94, and parseErrorResponse summarizes command 0xC0 payloads. All of them share
 * parseHexBytes and the u8 unsigned-byte conversion.
 */
package com.velmevex.consultdiag.protocol

/**
 * Digitronic / STAG iQ протокол.
 *
 * Формат пакета:
 *   <PREFIX> <ADDR> <LEN_HI> <LEN_LO> <CMD> [<PAYLOAD>...] <CRC8>
 *
 * Где:
 *   PREFIX — 0xAC (attach), 0x73 (data), 0xD2/0xD8 (ответы)
 *   LEN — количество байт от CMD включительно до CRC, big-endian uint16
 *   CMD — код команды
 *   CRC — сумма всех байт кроме последнего % 256
 */
object DigitronicStagProtocol : GasEcuProtocol {

    override val id = "digitronic_stag_d2"
    override val name = "Digitronic / STAG iQ (протокол 0xAC/0x73/0xD2)"

    // Готовые кадры запросов (с CRC)
    const val ATTACH_HEX = "AC 00 00 04 00 00 73 23"
    const val AUTH_HEX = "73 00 00 04 31 00 FF A7"
    const val MASK_POLL_HEX = "73 00 00 03 10 00 86"
    const val LIVE_POLL_HEX = "73 00 00 11 14 0E F8 EF 3F 3F 3F 00 20 04 C1 01 C0 03 F0 08 EB"
    const val DETACH_HEX = "73 00 00 04 01 00 73 EB"
    const val DTC_CLEAR_HEX = "73 00 00 03 41 00 B7"
    const val DTC_READ_HEX = "73 00 00 03 40 02 B8"
    const val INFO_READ_HEX = "73 00 00 03 03 00 79"

    /**
     * Frames are returned in list order, and the last one is the same live request that pollFrames
     * repeats on its own.
     */
    override fun handshakeFrames(): List<String> = listOf(
        ATTACH_HEX,
        AUTH_HEX,
        MASK_POLL_HEX,
        LIVE_POLL_HEX,
    )

    override fun pollFrames(): List<String> = listOf(LIVE_POLL_HEX)

    // Поддерживаемые префиксы ответа.
    private val SUPPORTED_PREFIXES = setOf(0x73, 0xD2, 0xD8)

    /**
     * Парсит ответ ECU на live-запрос 0x14 (ответ с CMD 0x94).
     *
     * Правила: давление и температуры валидируются по диапазонам, иначе возвращаем null;
     * прочие значения вне диапазона заменяются на null.
     */
    override fun parse(frameHex: String): GasEcuReading? {
        val bytes = parseHexBytes(frameHex) ?: return null
        // Fixed offsets below reach byte index 97 (gas injector block at 74 plus 6×4), so the
        // 100-byte minimum is what keeps those reads in bounds, independent of the declared
        // length.
        if (bytes.size < 100) return null

        val prefix = u8(bytes[0])
        val lenHi = u8(bytes[2])
        val lenLo = u8(bytes[3])
        // LEN counts CMD through CRC; for example the live poll's 00 11 gives 17, so totalLen is
        // 21 bytes.
        val len = (lenHi shl 8) or lenLo
        val cmd = u8(bytes[4])

        val totalLen = len + 4 // prefix+addr+len(2) от начала
        if (prefix !in SUPPORTED_PREFIXES || bytes.size < totalLen) return null
        if (cmd != 0x94) return null // 0x14 | 0x80 — ответ на live-запрос

        // CRC проверка
        val crcByte = u8(bytes[totalLen - 1])
        // Additive checksum modulo 256 over every byte before the CRC; for MASK_POLL_HEX,
        // 0x73+0x00+0x00+0x03+0x10+0x00 = 0x86, matching its last byte.
        var sum = 0
        for (i in 0 until totalLen - 1) {
            sum = (sum + u8(bytes[i])) and 0xFF
        }
        if (sum != crcByte) return null

        val isD8 = prefix == 0xD8
        // Values are hundredths, so raw 250 becomes 2.50; 0xD8 frames read the level and
        // pre-temperature from shifted offsets.
        val pLivePreVal = u16Be(bytes, 8) / 100.0   // бар
        val vLivePreLevel = u16Be(bytes, if (isD8) 6 else 10) / 100.0
        // Temperatures are signed, so bytes FF D8 decode to -40 °C.
        val tLivePreC = s16Be(bytes, if (isD8) 10 else 14).toDouble()
        val tLiveReductorC = s16Be(bytes, 12).toDouble()
        val rpmLive = u16Be(bytes, 16)
        // Raw millivolts: 0x3070 = 12400 becomes 12.4 V.
        val vBatLive = u16Be(bytes, 18) / 1000.0
        val vFeedLive = if (isD8) u16Be(bytes, 20) / 100.0 else null

        // Six petrol injector times from offsets 26..49, each raw unit 0.005, so raw 800 gives
        // 4.0.
        val injectorPetrol = (0 until 6).map { i ->
            u32Be(bytes, 26 + i * 4) * 0.005
        }
        // In 0xD8 frames, a zero first word at 74 switches the gas injector block to offset 50,
        // which ends right before 74.
        val injOffset = if (isD8) {
            val candidate = u32Be(bytes, 74)
            if (candidate == 0L) 50 else 74
        } else 74
        val injectorGas = (0 until 6).map { i -> u32Be(bytes, injOffset + i * 4) * 0.005 }

        // Проверяем диапазоны (защита от мусора).
        if (vLivePreLevel !in 0.05..2.5) return null
        // Failing any of these four checks rejects the whole frame; the fields after this point
        // only become null when out of range.
        if (pLivePreVal !in 0.0..6.0) return null
        if (tLivePreC !in -40.0..120.0) return null
        if (tLiveReductorC !in -40.0..130.0) return null
        // When vFeedLive is null (non-D8) or outside 0..30, the first gas injector time is used
        // instead.
        val validVFeed = vFeedLive?.takeIf { it in 0.0..30.0 } ?: injectorGas.firstOrNull()
        val validVPetrol = injectorPetrol.firstOrNull()?.takeIf { it in 0.0..30.0 }
        val validVBat = vBatLive.takeIf { it in 5.0..20.0 }
        val validRpm = rpmLive.takeIf { it in 0..9000 }

        // updatedAt is the moment of parsing, not of reception.
        return GasEcuReading(
            pressureBar = pLivePreVal,
            mapBar = vLivePreLevel,
            reducerTempC = tLiveReductorC,
            gasTempC = tLivePreC,
            injectorMs = validVFeed,
            petrolInjectorMs = validVPetrol,
            petrolInjectorsMs = injectorPetrol,
            gasInjectorsMs = injectorGas,
            batteryV = validVBat,
            rpm = validRpm,
            rawHex = frameHex,
            updatedAt = System.currentTimeMillis(),
        )
    }

    private fun u16Be(bytes: ByteArray, offset: Int): Int =
        (u8(bytes[offset]) shl 8) or u8(bytes[offset + 1])

    /**
     * The high byte is sign-extended by toInt, so 0xFF,0xD8 gives -256 or 216 = -40.
     */
    private fun s16Be(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() shl 8) or u8(bytes[offset + 1])

    /**
     * Returns Long so that a word with its top bit set stays positive.
     */
    private fun u32Be(bytes: ByteArray, offset: Int): Long =
        (u8(bytes[offset]).toLong() shl 24) or
            (u8(bytes[offset + 1]).toLong() shl 16) or
            (u8(bytes[offset + 2]).toLong() shl 8) or
            u8(bytes[offset + 3]).toLong()

    /**
     * Masks the sign-extended byte, so 0xAC (-84) becomes 172.
     */
    private fun u8(value: Byte): Int = value.toInt() and 0xFF

    /**
     * Парсит ответ с CMD 0xC0: ненулевые байты полезной нагрузки считаются флагами ошибок.
     */
    fun parseErrorResponse(frameHex: String): GasErrorStatus? {
        val bytes = parseHexBytes(frameHex) ?: return null
        if (bytes.size < 7) return null
        val prefix = u8(bytes[0])
        val lenHi = u8(bytes[2])
        val lenLo = u8(bytes[3])
        val len = (lenHi shl 8) or lenLo
        val cmd = u8(bytes[4])
        val totalLen = len + 4
        // Same header, length and prefix rules as parse, but only 7 bytes are required, since no
        // fixed offsets are read.
        if (prefix !in SUPPORTED_PREFIXES || bytes.size < totalLen) return null
        if (cmd != 0xC0) return null // ответ на запрос ошибок

        // Проверка CRC
        val crcByte = u8(bytes[totalLen - 1])
        var sum = 0
        for (i in 0 until totalLen - 1) {
            sum = (sum + u8(bytes[i])) and 0xFF
        }
        if (sum != crcByte) return null // CRC не совпал — пакет битый, не трогаем

        // The payload is everything between CMD and CRC; with LEN 2 it is empty, and the result
        // reports no errors.
        val errPayload = bytes.copyOfRange(5, totalLen - 1)
        val errorHex = errPayload.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        val hasErrors = errPayload.any { it.toInt() != 0 }
        // Each nonzero payload byte is named by its index; 0x04 at index 2 becomes "B2=0x04".
        val errorBits = errPayload.toList().mapIndexedNotNull { idx, value ->
            if (value.toInt() == 0) null else "B$idx=0x%02X".format(value.toInt() and 0xFF)
        }

        val decodedHint = if (errorBits.isEmpty()) {
            "Ошибок ГБО не обнаружено (0xC0: $errorHex)"
        } else {
            "Обнаружены флаги ошибок ГБО (${errorBits.joinToString(", ")}). " +
                    "См. детальную расшифровку в GasPro."
        }

        return GasErrorStatus(
            hasErrors = hasErrors,
            rawHex = frameHex,
            activePayloadHex = errorHex,
            summaryRu = decodedHint,
        )
    }

    // ---------- низкоуровневые helpers ----------

    internal fun parseHexBytes(hex: String): ByteArray? {
        // Spaces and line breaks are stripped, so "AC 00\r\n" becomes "AC00"; empty or odd-length
        // text returns null, and non-hex digits make toInt throw, which runCatching turns into
        // null.
        val clean = hex.replace(" ", "").replace("\n", "").replace("\r", "").trim()
        if (clean.isEmpty() || clean.length % 2 != 0) return null
        return runCatching {
            ByteArray(clean.length / 2) { idx ->
                clean.substring(idx * 2, idx * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }

    /**
     * Ассемблер входящих байтовых сообщений из контроллера D2.
     *
     * Формат: <PREFIX> <ADDR> <LEN_HI> <LEN_LO> <CMD> <PAYLOAD> CRC8
     * Длина LEN — это количество байт от CMD включительно до CRC (то есть LEN = CMD + PAYLOAD + CRC).
     */
    class D2FrameAssembler {
        /**
         * Holds unsigned byte values carried across feedHex calls until a full frame is consumed;
         * reset discards any partial frame.
         */
        private val buffer = ArrayList<Int>(512)

        fun reset() = buffer.clear()

        fun feedHex(chunkHex: String): List<String> {
            // A chunk that is not valid hex is dropped whole, and the buffer stays unchanged.
            val incoming = parseHexBytes(chunkHex) ?: return emptyList()
            incoming.forEach { buffer.add(u8(it)) }

            val completeFrames = mutableListOf<String>()

            // Six bytes is the smallest frame: four header bytes, CMD and CRC.
            while (buffer.size >= 6) {
                // Ищем начало: префикс в поддерживаемом наборе, затем байт адреса 0x00.
                val isValidPrefix = buffer[0] in SUPPORTED_PREFIXES
                // Resynchronizes by dropping one byte at a time until a known prefix is followed
                // by address 0x00.
                if (!isValidPrefix || buffer[1] != 0x00) {
                    buffer.removeAt(0)
                    continue
                }

                // Длина пакета: LEN_HI * 256 + LEN_LO + 4 (prefix+addr+len)
                val lenHi = buffer[2]
                val lenLo = buffer[3]
                val payloadLen = (lenHi shl 8) or lenLo
                val frameLen = payloadLen + 4 // prefix + addr + len(2)

                // A length outside 2..1024 is treated as a false start, and only its first byte is
                // dropped.
                if (payloadLen !in 2..1024) {
                    buffer.removeAt(0)
                    continue
                }

                // An incomplete frame stays buffered for the next feedHex call.
                if (buffer.size < frameLen) break // ждём добор

                val frameBytes = buffer.subList(0, frameLen).toIntArray()
                // Валидируем CRC8
                val crcExpect = frameBytes[frameLen - 1]
                var crcActual = 0
                for (i in 0 until frameLen - 1) {
                    crcActual = (crcActual + frameBytes[i]) and 0xFF
                }
                // On a checksum mismatch only one byte is dropped, so a real frame starting inside
                // the rejected bytes can still be found.
                if (crcActual != crcExpect) {
                    buffer.removeAt(0)
                    continue
                }

                // Bytes are removed only after the checksum passes; frames are emitted as
                // uppercase space-separated hex, the form parseHexBytes reads.
                buffer.subList(0, frameLen).clear()
                completeFrames.add(frameBytes.joinToString(" ") { "%02X".format(it) })
            }

            return completeFrames
        }
    }
}

/*
 * Derives a device code, verifies offline activation keys and turns clock readings, install time,
 * trial settings and an optional key into a LicenseStatus. evaluateStatus is the entry point: it
 * rejects a clock earlier than the last seen or build time, then tries the key through verifyKey,
 * and otherwise falls back to the trial window. verifyKey normalises the text, Base32-decodes it
 * and checks device binding, expiry day and the ECDSA signature in that order. The object holds no
 * mutable state.
 */
package com.velmevex.consultdiag.analysis

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

/**
 * Код устройства, проверка ключей активации и расчёт статуса лицензии/пробного периода.
 *
 * Ключ: `NCD4` + Base32 (RFC 4648, без '=') от 70 байт, по желанию с дефисами и пробелами:
 * 4 байта привязки к коду устройства, 2 байта срока (день от 1970-01-01 UTC, ключ действует
 * по этот день включительно; 0 — бессрочный) и 64 байта подписи ECDSA P-256 (r‖s) над
 * строкой `NCD4|<код устройства>|<день срока>`. Подпись проверяется открытым ключом ниже.
 */
object LicenseCodec {

    enum class LicenseState { ACTIVATED_PERM, ACTIVATED_TIMED, DEMO_ACTIVE, DEMO_EXPIRED, CLOCK_TAMPERED }

    data class LicenseStatus(
        val state: LicenseState,
        val isAllowed: Boolean,
        val deviceCode: String,
        val detailRu: String,
        val expiryLabelRu: String,
        val daysLeft: Int,
    )

    /** Результат проверки ключа; [expiresAtMs] = 0 у бессрочного ключа. */
    data class KeyCheck(val valid: Boolean, val errorRu: String?, val expiresAtMs: Long = 0L)

    private const val KEY_PREFIX = "NCD4"
    private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val BINDING_BYTES = 4
    private const val EXPIRY_BYTES = 2
    private const val SIGNATURE_BYTES = 64
    /**
     * Base32 carries 5 bits per character, so (4 + 2 + 64) bytes × 8 / 5 = 112 characters; 560
     * bits divide evenly, so a valid payload has no leftover bits.
     */
    private const val PAYLOAD_CHARS = (BINDING_BYTES + EXPIRY_BYTES + SIGNATURE_BYTES) * 8 / 5
    private const val DAY_MS = 24L * 3600_000L
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECz6TQZEPllgExgNPWKwgcWbBrbNrP8BadbCm5462oKNgNILdSSVqsCh7h8v7/d/aGTqfno4Dgphw5i3o9UnFZQ=="
    private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.US)

    /** 16 шестнадцатеричных знаков из ANDROID_ID; без ANDROID_ID (null) код тоже постоянный. */
    fun deriveDeviceCode(androidId: String?): String {
        // A null or blank id becomes an empty string, so every such device shares one code;
        // trimming and lowercasing make case and stray spaces in the id irrelevant.
        val id = androidId?.trim()?.lowercase(Locale.US).orEmpty()
        return sha256("consultdiag-device:$id").take(8).joinToString("") { "%02X".format(it) }
    }

    /** "0123456789ABCDEF" → "0123-4567-89AB-CDEF". */
    fun formatDeviceCodePretty(deviceCode: String): String = deviceCode.chunked(4).joinToString("-")

    fun evaluateStatus(
        deviceCode: String,
        installTimeMs: Long,
        nowMs: Long,
        lastSeenMs: Long,
        buildTimestampMs: Long,
        trialDays: Int,
        trialEndDate: String,
        activationKey: String?,
        trialUsedMs: Long,
    ): LicenseStatus {
        // The clock check runs before the key is looked at, so even a valid key does not unlock
        // while the device clock reads earlier than either anchor.
        if (nowMs < lastSeenMs || nowMs < buildTimestampMs) {
            return LicenseStatus(
                LicenseState.CLOCK_TAMPERED, false, deviceCode,
                "Дата и время устройства установлены неверно (часы переведены назад). " +
                    "Установите правильные дату и время.",
                "не определён", 0
            )
        }
        if (!activationKey.isNullOrBlank()) {
            val key = verifyKey(activationKey, deviceCode, nowMs)
            // An expiresAtMs of 0 marks a permanent key; an invalid key does not end the
            // evaluation but falls through to the trial calculation below.
            if (key.valid && key.expiresAtMs == 0L) {
                return LicenseStatus(LicenseState.ACTIVATED_PERM, true, deviceCode,
                    "PRO активирован: бессрочная лицензия", "бессрочно", 0)
            }
            if (key.valid) {
                // expiresAtMs is midnight UTC after the last valid day, so subtracting 1 ms labels
                // that day itself: expiry day 20000 gives 20001 × DAY_MS, labelled with day 20000.
                val label = formatDate(key.expiresAtMs - 1)
                return LicenseStatus(LicenseState.ACTIVATED_TIMED, true, deviceCode,
                    "PRO активирован до $label", label, daysCeil(key.expiresAtMs - nowMs))
            }
        }
        // Якорь раньше сборки — не настоящая дата установки: срок считается от времени сборки.
        val anchor = maxOf(installTimeMs, buildTimestampMs)
        val trialMs = trialDays * DAY_MS
        var trialEndMs = anchor + trialMs
        if (trialEndDate.isNotEmpty()) {
            // Дата окончания (yyyy-MM-dd) — последний день пробного периода.
            val capDay = runCatching { LocalDate.parse(trialEndDate).toEpochDay() }.getOrNull()
            // The cap is the end of the given day, (capDay + 1) days from the epoch, and minOf
            // lets it only shorten the trial; an unparsable date is ignored.
            if (capDay != null) trialEndMs = minOf(trialEndMs, (capDay + 1) * DAY_MS)
        }
        // Either limit can end the trial: with a 7-day trial and 7 days of recorded use, trialMs −
        // trialUsedMs is 0, so the state is DEMO_EXPIRED even while the calendar window is open.
        val leftMs = minOf(trialEndMs - nowMs, trialMs - trialUsedMs)
        if (leftMs <= 0) {
            return LicenseStatus(LicenseState.DEMO_EXPIRED, false, deviceCode,
                "Пробный период PRO закончился. Введите ключ активации.", "истёк", 0)
        }
        // daysCeil rounds up, so 1 ms left still shows 1 day; the label is the date of the last
        // remaining millisecond.
        val days = daysCeil(leftMs)
        return LicenseStatus(LicenseState.DEMO_ACTIVE, true, deviceCode,
            "Пробный период PRO: осталось $days дн.", formatDate(nowMs + leftMs - 1), days)
    }

    fun verifyKey(rawKey: String, deviceCode: String, nowMs: Long): KeyCheck {
        // Upper-casing and dropping whitespace and hyphens make grouped or lower-case input equal
        // to the bare key.
        val key = rawKey.uppercase(Locale.US).filterNot { it.isWhitespace() || it == '-' }
        if (key.isEmpty()) return KeyCheck(false, "Введите ключ активации")
        if (!key.startsWith(KEY_PREFIX)) {
            return KeyCheck(false, "Неверный формат ключа: ключ должен начинаться с $KEY_PREFIX")
        }
        val payload = key.substring(KEY_PREFIX.length)
        // A wrong length skips decoding, and a character outside the alphabet makes decodeBase32
        // return null; both end in the same error.
        val bytes = (if (payload.length == PAYLOAD_CHARS) decodeBase32(payload) else null)
            ?: return KeyCheck(false, "Ключ повреждён или введён не полностью")
        if (!bytes.copyOfRange(0, BINDING_BYTES).contentEquals(deviceBinding(deviceCode))) {
            return KeyCheck(false, "Ключ выдан для другого устройства")
        }
        val expiryDay = ((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)
        val expiresAtMs = if (expiryDay == 0) 0L else (expiryDay + 1L) * DAY_MS
        if (expiresAtMs != 0L && nowMs >= expiresAtMs) {
            return KeyCheck(false, "Срок действия ключа истёк ${formatDate(expiresAtMs - 1)}")
        }
        // The signed text holds the device code and the decimal expiry day, so the signature binds
        // the key to both beyond the 4-byte binding check.
        val message = "$KEY_PREFIX|$deviceCode|$expiryDay".toByteArray(Charsets.US_ASCII)
        if (!signatureValid(message, bytes.copyOfRange(BINDING_BYTES + EXPIRY_BYTES, bytes.size))) {
            return KeyCheck(false, "Ключ недействителен: подпись не прошла проверку")
        }
        return KeyCheck(true, null, expiresAtMs)
    }

    private fun deviceBinding(deviceCode: String): ByteArray =
        sha256("$KEY_PREFIX-bind:$deviceCode").copyOf(BINDING_BYTES)

    /**
     * Any exception from key parsing, algorithm lookup or verification counts as an invalid
     * signature.
     */
    private fun signatureValid(message: ByteArray, rs: ByteArray): Boolean = runCatching {
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(message)
            verify(toDer(rs.copyOfRange(0, 32), rs.copyOfRange(32, 64)))
        }
    }.getOrDefault(false)

    /** r‖s → DER SEQUENCE { INTEGER r, INTEGER s }, как ждёт SHA256withECDSA. */
    private fun toDer(r: ByteArray, s: ByteArray): ByteArray {
        fun integer(v: ByteArray): ByteArray {
            // DER INTEGER is signed and minimal, so leading zero bytes are dropped and one zero
            // byte is prefixed when the high bit is set; a value of only zero bytes becomes a
            // single 00 byte.
            var x = v.dropWhile { it == 0.toByte() }.toByteArray()
            if (x.isEmpty() || x[0] < 0) x = byteArrayOf(0) + x
            return byteArrayOf(0x02, x.size.toByte()) + x
        }
        val body = integer(r) + integer(s)
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun decodeBase32(text: String): ByteArray? {
        // The size is floor(length × 5 / 8): 112 characters give 70 bytes.
        val out = ByteArray(text.length * 5 / 8)
        var buffer = 0
        var bits = 0
        var index = 0
        for (c in text) {
            val v = BASE32.indexOf(c)
            if (v < 0) return null
            buffer = ((buffer shl 5) or v) and 0xFFFF
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out[index++] = (buffer shr bits).toByte()
            }
        }
        return out
    }

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    private fun daysCeil(ms: Long): Int = ((ms + DAY_MS - 1) / DAY_MS).toInt()

    private fun formatDate(ms: Long): String =
        LocalDate.ofEpochDay(Math.floorDiv(ms, DAY_MS)).format(dateFormat)
}

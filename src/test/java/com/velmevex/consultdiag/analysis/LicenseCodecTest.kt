/*
 * Checks LicenseCodec's device code, trial rules and key verification. The trial runs 30 days from
 * the later of install and build time, and ends once the used time reaches 30 days. The tests also
 * cover a clock set back before the last-seen or build time, and an end date that caps the trial.
 * verifyKey must refuse every bad key with a message for its kind of failure. status() defaults
 * install to one day after build and now to one day after install, so each test changes only what
 * it is about.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.analysis.LicenseCodec.LicenseState
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseCodecTest {

    /**
     * Build time in epoch milliseconds, and every instant below is an offset from it.
     */
    private val build = 1796514662026L
    private val day = 24L * 3600_000L
    /**
     * One device code derived from a fixed hardware string is used by the whole class.
     */
    private val device = LicenseCodec.deriveDeviceCode("a1b2c3d4e5f60718")

    private fun status(
        install: Long = build + day,
        now: Long = install + day,
        lastSeen: Long = 0L,
        endDate: String = "",
        key: String? = null,
        used: Long = 0L,
    ) = LicenseCodec.evaluateStatus(device, install, now, lastSeen, build, 30, endDate, key, used)

    /** Well-formed key fields with a signature that is not one (zeros or random bytes). */
    private fun unsignedKey(deviceCode: String, expiryDay: Int = 0, sig: ByteArray = ByteArray(64)): String {
        // The key begins with the first four bytes of a SHA-256 over the prefixed device code, so
        // a key built for another code names another device.
        val binding = MessageDigest.getInstance("SHA-256").digest("NCD4-bind:$deviceCode".toByteArray()).copyOf(4)
        // Next come the expiry day as a big-endian 16-bit epoch day, then the 64 signature bytes,
        // making 70 bytes in all.
        val bytes = binding + byteArrayOf((expiryDay shr 8).toByte(), expiryDay.toByte()) + sig
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        // The standard Base32 alphabet is used without padding. 70 bytes are 560 bits, which give
        // exactly 112 characters and 28 groups of four.
        val bits = bytes.joinToString("") { (it.toInt() and 0xFF).toString(2).padStart(8, '0') }
        val text = bits.chunked(5).joinToString("") { alphabet[it.toInt(2)].toString() }
        return "NCD4-" + text.chunked(4).joinToString("-")
    }

    @Test
    fun deviceCode_isStableAndPrettyGrouped() {
        // Even a null input gives a 16-character code, and the same one on every call.
        assertEquals(LicenseCodec.deriveDeviceCode(null), LicenseCodec.deriveDeviceCode(null))
        assertEquals(16, LicenseCodec.deriveDeviceCode(null).length)
        assertNotEquals(device, LicenseCodec.deriveDeviceCode("ffff000011112222"))
        // The code is grouped in fours with hyphens for display.
        assertEquals("0123-4567-89AB-CDEF", LicenseCodec.formatDeviceCodePretty("0123456789ABCDEF"))
    }

    @Test
    fun trial_activeThenExpiredByDaysOrByTimeUsed() {
        // Install is build + 1 day, and now is 10 days later with 10 days used, so 20 of 30 days
        // are left.
        val active = status(now = build + day + 10 * day, used = 10 * day)
        assertEquals(LicenseState.DEMO_ACTIVE, active.state)
        assertTrue(active.isAllowed)
        assertEquals(20, active.daysLeft)
        assertEquals(device, active.deviceCode)

        // Thirty-one days after install the trial is over, though only one day was used.
        val byDays = status(now = build + day + 31 * day, used = day)
        assertEquals(LicenseState.DEMO_EXPIRED, byDays.state)
        assertFalse(byDays.isAllowed)

        // It is only three days after build, but 30 days of use already exhaust the trial.
        val byUse = status(now = build + 3 * day, used = 30 * day)
        assertEquals(LicenseState.DEMO_EXPIRED, byUse.state)
        assertFalse(byUse.isAllowed)
    }

    @Test
    fun trial_anchorBeforeBuildCountsFromBuildTime() {
        // Install time 0 is before build, so the trial counts from build, and five days in leaves
        // 25.
        assertEquals(25, status(install = 0L, now = build + 5 * day).daysLeft)
        assertEquals(LicenseState.DEMO_EXPIRED, status(install = 0L, now = build + 31 * day).state)
    }

    @Test
    fun clockSetBack_beforeLastSeenOrBuild_isTampered() {
        // Now is one day before the last-seen time, which counts as the clock set back.
        val beforeLastSeen = status(now = build + 2 * day, lastSeen = build + 3 * day)
        assertEquals(LicenseState.CLOCK_TAMPERED, beforeLastSeen.state)
        assertFalse(beforeLastSeen.isAllowed)
        // Now is before build itself, which counts as tampering even with no last-seen time.
        val beforeBuild = status(install = 0L, now = build - day)
        assertEquals(LicenseState.CLOCK_TAMPERED, beforeBuild.state)
        assertFalse(beforeBuild.isAllowed)
    }

    @Test
    fun trialEndDate_capsTrial() {
        // The end date is the UTC calendar day containing build + 3 days. At build + 2 days at
        // most two days remain. At build + 5 days the trial has ended, though fewer than 30 days
        // have passed.
        val endDate = java.time.LocalDate.ofEpochDay((build + 3 * day) / day).toString()
        val capped = status(now = build + 2 * day, endDate = endDate)
        assertEquals(LicenseState.DEMO_ACTIVE, capped.state)
        assertTrue(capped.daysLeft <= 2)
        assertEquals(LicenseState.DEMO_EXPIRED, status(now = build + 5 * day, endDate = endDate).state)
    }

    @Test
    fun storedKeyThatFails_fallsBackToTrial() {
        // A stored key that does not verify is ignored, and the trial decides the state: active by
        // default, expired 40 days on.
        assertEquals(LicenseState.DEMO_ACTIVE, status(key = unsignedKey(device)).state)
        assertEquals(LicenseState.DEMO_EXPIRED, status(now = build + 40 * day, key = unsignedKey(device)).state)
    }

    @Test
    fun verifyKey_refusesEachFailureWithItsOwnMessage() {
        val now = build + day
        // The epoch day before the build's day, already past at now.
        val expiredDay = (build / day - 1).toInt()
        val refusals = listOf(
            "",                                          // empty
            " - ",                                       // empty after normalising
            "ABCD-EFGH-IJKL",                            // wrong form
            "NCD3-" + unsignedKey(device).drop(5),       // wrong prefix
            "NCD4-AAAA-BBBB",                            // too short
            unsignedKey(device).dropLast(1) + "1",       // not Base32
            unsignedKey(LicenseCodec.deriveDeviceCode("other")), // another device
            unsignedKey(device, expiryDay = expiredDay), // expired
            unsignedKey(device),                         // zero signature
            unsignedKey(device, sig = Random(7).nextBytes(64)), // forged signature
            unsignedKey(device).lowercase().replace("-", " "), // normalised, still forged
        ).map { LicenseCodec.verifyKey(it, device, now) }

        // Each key must be refused with a non-blank message.
        refusals.forEach { assertFalse(it.valid); assertTrue(!it.errorRu.isNullOrBlank()) }
        val messages = refusals.map { it.errorRu }
        // The pairs below must share a message: two empty inputs, two form errors, and a short key
        // and a non-Base32 key. Zero, random and normalised forged signatures must all match too.
        assertEquals(messages[0], messages[1])
        assertEquals(messages[2], messages[3])
        assertEquals(messages[4], messages[5])
        assertEquals(messages[8], messages[9])
        assertEquals(messages[8], messages[10])
        // Indexes 0, 2, 4, 6, 7 and 8 take one key from each kind: empty, form, decoding, device,
        // expiry and signature. Each of the six must have a different message.
        assertEquals(6, listOf(0, 2, 4, 6, 7, 8).map { messages[it] }.distinct().size)
    }
}

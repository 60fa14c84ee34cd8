/*
 * Simulates an ELM327 adapter on a CAN bus so that diagnostics can run with no vehicle.
 * sendCommand normalises each text command, answers AT commands itself and routes everything else
 * to a per-module handler, chosen by the last ATSH header. Handlers compute live values from sine
 * waves of the seconds since connect and from a command counter. They keep actuator, comfort, DTC
 * and CVT state in private fields that later reads report back. Each handler reply is built by
 * wrapFrame or wrapMultiFrame as ISO-TP frames, with the response header only while ATH1 is in
 * effect, and readRawStream emits a timed dump of ECM and CVT frames.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.BcmComfortSettings
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin

/**
 * Демо-стенд: симулятор ELM327/ISO-TP для Nissan Teana J32.
 * Отвечает за ECM, CVT, ABS, SRS, BCM, AFS и ряд дополнительных блоков без подключения к машине.
 */
class DemoSimulatorTransport : ElmTransport {
    override val name: String = "Демо: Teana J32 2009 (Consult III)"

    private var connected = false
    /**
     * Request header set by ATSH. It starts at the ECM, so requests sent before any ATSH reach
     * handleEcmCommand.
     */
    private var currentTx = "7E0"
    /**
     * Read by wrapFrame, wrapMultiFrame and readRawStream to decide whether each line starts with
     * the response header; ATH1 and ATH0 toggle it.
     */
    private var headersEnabled = true
    /**
     * Time origin for phaseSeconds; connect resets it so every wave restarts at zero phase.
     */
    private var startTimeMs = System.currentTimeMillis()
    /**
     * Incremented once per sendCommand call, AT commands included. simRpm uses it for periodic RPM
     * bursts, and the ECM mode 06 branch uses it for misfire growth.
     */
    private var tickCount = 0

    // Состояние для управляемых актуаторов
    private var disabledCylMask = 0 // бит 0..5 = цилиндры 1..6
    private var hazardOn = false
    private var turnLeftOn = false
    private var turnRightOn = false
    private var fogLightsOn = false
    private var lowBeamOn = false
    private var highBeamOn = false
    private var interiorLightOn = false
    private var rearDefoggerOn = false
    private var centralLocked = false
    private var trunkOpen = false
    /**
     * Reported as four bytes by CVT 2103 and 221102; 3B0200000000 or 310101 zero it.
     */
    private var cvtDeterioration = 0x0000A6B8
    /**
     * Holds the signed value from the 3B04 write; replies mask it back to one byte.
     */
    private var cvtEngineBraking = 0
    private var comfortSettings = BcmComfortSettings()
    /**
     * Sent as the third byte of AFS 2101; 3101/3102 set it to true.
     */
    private var levelizerInitialized = true
    /**
     * While true, AFS DTC reads return a stored code. Levelizer initialisation or any AFS clear
     * request resets it.
     */
    private var levelizerDtcActive = true
    /**
     * Extra count added to both mode 06 results for the MID ending in 4; mode 04 resets it.
     */
    private var misfireExtraCyl3 = 0
    /**
     * Makes mode 07 report P0303 until mode 04 clears it.
     */
    private var pendingP0303 = true

    override suspend fun connect() {
        // Simulated link-up latency before the transport reports connected.
        delay(280)
        connected = true
        startTimeMs = System.currentTimeMillis()
    }

    override suspend fun disconnect() {
        connected = false
    }

    override fun isConnected(): Boolean = connected

    /**
     * Returns the current settings object. A 3B10 write assigns a new object built with copy
     * instead of changing this one.
     */
    fun getSimulatedBcmComfort(): BcmComfortSettings = comfortSettings

    override suspend fun sendCommand(command: String, timeoutMs: Long): String {
        // Fixed latency added to every command.
        delay(22)
        // Commands are matched after trimming, upper-casing and removing spaces, so "01 0c" and
        // "010C" reach the same branch.
        val cmd = command.trim().uppercase(Locale.US).replace(" ", "")
        tickCount++

        if (cmd.startsWith("AT")) return handleAtCommand(cmd)

        // Each handler answers with its own module's response header. A header with no handler
        // gets a bare NO DATA, with no frame wrapping.
        return when (currentTx) {
            "740" -> handleAbsCommand(cmd)
            "743" -> wrapSimpleExtra("763", cmd, "610100000555FC15")
            "744" -> wrapSimpleExtra("764", cmd, "610118200040")
            "745" -> handleBcmCommand(cmd)
            "748" -> handleAfsCommand(cmd)
            "74D" -> wrapSimpleExtra("76D", cmd, "610101040000")
            "752" -> handleSrsCommand(cmd)
            "7E0" -> handleEcmCommand(cmd)
            "7E1" -> handleCvtCommand(cmd)
            else -> "NO DATA\r\n>"
        }
    }

    /** Поток кадров ECM/CVT с шагом 80 мс (не более 500 кадров). */
    override suspend fun readRawStream(durationMs: Long): String {
        // One frame per 80 ms, capped at 500. For example, 1000 ms gives 12 frames and 11 waits,
        // because no delay follows the last frame.
        val frameCount = (durationMs / 80).toInt().coerceIn(0, 500)
        // Unlike wrapFrame, stream lines put a space after the header and between bytes.
        val ecmHeader = if (headersEnabled) "7E8 " else ""
        val cvtHeader = if (headersEnabled) "7E9 " else ""
        val sb = StringBuilder()
        for (index in 0 until frameCount) {
            val t = phaseSeconds() + index * 0.08
            // Frames rotate through RPM, speed and a fixed CVT line, in that order.
            when (index % 3) {
                0 -> {
                    // Mode 01 PID 0C encodes RPM times four. At t = 0 this is 720 rpm, raw 2880 =
                    // 0x0B40.
                    val rpmRaw = ((90.0 * sin(0.6 * t) + 720.0) * 4.0).toInt().coerceIn(0, 65535)
                    sb.append("%s03 41 0C %02X %02X\r\n".format(ecmHeader, rpmRaw shr 8 and 0xFF, rpmRaw and 0xFF))
                }
                1 -> {
                    // Speed follows |sin|, so it stays between 0 and 80 km/h.
                    val speed = (abs(sin(0.25 * t)) * 80.0).toInt().coerceIn(0, 255)
                    sb.append("%s03 41 0D %02X 00\r\n".format(ecmHeader, speed))
                }
                else -> sb.append("%s03 61 01 00\r\n".format(cvtHeader))
            }
            if (index < frameCount - 1) delay(80)
        }
        return sb.toString()
    }

    /**
     * Unrecognised AT commands still answer OK, so setup sequences with unsupported options carry
     * on.
     */
    private fun handleAtCommand(cmd: String): String = when {
        cmd == "ATZ" -> "ELM327 v1.5 (DIYER_diag SIM)\r\n>"
        cmd == "ATI" -> "ELM327 v1.5\r\n>"
        cmd == "ATRV" -> "13.8V\r\n>"
        cmd == "ATDP" -> "ISO 15765-4 (CAN 11/500)\r\n>"
        cmd == "ATDPN" -> "A6\r\n>"
        cmd == "ATH1" -> {
            headersEnabled = true
            "OK\r\n>"
        }
        cmd == "ATH0" -> {
            headersEnabled = false
            "OK\r\n>"
        }
        // Only three characters are kept: ATSH7E1 stores "7E1", and later commands go to
        // handleCvtCommand.
        cmd.startsWith("ATSH") -> {
            currentTx = cmd.removePrefix("ATSH").take(3)
            "OK\r\n>"
        }
        else -> "OK\r\n>"
    }

    /**
     * Seconds since connect, or since construction before the first connect; every simulated wave
     * uses this as its phase.
     */
    private fun phaseSeconds(): Double = (System.currentTimeMillis() - startTimeMs) / 1000.0

    private fun simRpm(): Int {
        val t = phaseSeconds()
        // Idle is 720 ± 45 rpm. A further 1150 rpm is added on the 8 of every 37 ticks where
        // tickCount % 37 is 29 to 36.
        var rpm = (720 + 45 * sin(t * 0.6) + if (tickCount % 37 > 28) 1150 else 0).toInt()
        rpm = rpm.coerceIn(650, 3200)
        // Each disabled cylinder lowers RPM: bit 2 by 35 and the other bits by 95. Mask 0x05 at
        // 720 rpm gives 720 − 130 = 590.
        var drop = 0
        for (i in 0 until 6) {
            if (disabledCylMask and (1 shl i) != 0) drop += if (i == 2) 35 else 95
        }
        // The 380 floor applies after the drop, so with all six bits set, 720 − 510 gives 380
        // instead of 210.
        return (rpm - drop).coerceAtLeast(380)
    }

    private fun simSpeedKmh(): Int {
        val t = phaseSeconds()
        val wave = sin(t * 0.25)
        // The vehicle is stopped while the wave is at or below 0.25. At the crest, (1.0 − 0.25) ×
        // 85 gives 63 km/h.
        return if (wave > 0.25) ((wave - 0.25) * 85).toInt().coerceIn(0, 82) else 0
    }

    /** ECM — ответы идут с заголовком 7E8. */
    private fun handleEcmCommand(cmd: String): String {
        // All branches below share these values, sampled once per call.
        val t = phaseSeconds()
        val rpm = simRpm()
        val speed = simSpeedKmh()
        val coolant = (84 + 3 * sin(t * 0.05)).toInt().coerceIn(70, 96)
        val iat = 28
        return when {
            cmd == "0100" -> wrapFrame("7E8", "4100BE3EA813")
            cmd == "0101" -> wrapFrame("7E8", "410100076500")
            cmd == "010C" -> {
                // Split big-endian into two bytes; 720 rpm gives 0x0B40.
                val v = rpm * 4
                wrapFrame("7E8", "410C%02X%02X".format(v shr 8 and 0xFF, v and 0xFF))
            }
            cmd == "010D" -> wrapFrame("7E8", "410D%02X".format(speed))
            cmd == "010B" -> wrapFrame("7E8", "410B%02X".format((31 + abs(sin(t * 0.5)) * 18).toInt().coerceIn(25, 95)))
            // Standard +40 offset, so 84 °C becomes 0x7C.
            cmd == "0105" -> wrapFrame("7E8", "4105%02X".format(coolant + 40))
            cmd == "010F" -> wrapFrame("7E8", "410F%02X".format(iat + 40))
            cmd == "0104" -> wrapFrame("7E8", "4104%02X".format(((22 + 28 * abs(sin(t * 0.5))) * 2.55).toInt().coerceIn(10, 220)))
            cmd == "010E" -> wrapFrame("7E8", "410E%02X".format(((4.5 * sin(t * 0.7) + 13.5 + 64.0) * 2.0).toInt().coerceIn(0, 255)))
            cmd == "0106" -> wrapFrame("7E8", "4106%02X".format(((2.8 * sin(t * 0.9) + 1.5 + 100.0) * 1.28).toInt().coerceIn(0, 255)))
            cmd == "0107" -> wrapFrame("7E8", "410783")
            cmd == "0108" -> wrapFrame("7E8", "4108%02X".format(((2.4 * sin(t * 0.85) + 0.8 + 100.0) * 1.28).toInt().coerceIn(0, 255)))
            cmd == "0109" -> wrapFrame("7E8", "410982")
            // Flow starts at 3.4 at 650 rpm and is sent in hundredths; 720 rpm gives 385 = 0x0181.
            cmd == "0110" -> wrapFrame("7E8", "4110%02X%02X".format(
                ((3.4 + 0.0065 * (rpm - 650)) * 100).toInt() shr 8 and 0xFF,
                ((3.4 + 0.0065 * (rpm - 650)) * 100).toInt() and 0xFF,
            ))
            cmd == "0111" -> wrapFrame("7E8", "4111%02X".format(((13 + 0.012 * (rpm - 650)) * 2.55).toInt().coerceIn(0, 255)))
            cmd == "0115" || cmd == "0119" -> {
                // Voltage is sent in 5 mV steps: 0.45 encodes as 90 = 0x5A, followed by a fixed
                // 0x80 byte. The PID digits come from the request, so 0115 and 0119 share one
                // formula.
                val leanT = 0.45 + 0.30 * sin(t * 1.4)
                wrapFrame("7E8", "41${cmd.substring(2)}%02X80".format((leanT.coerceIn(0.05, 0.9) / 0.005).toInt()))
            }
            cmd == "0124" || cmd == "0128" -> {
                // The ratio is scaled by 32768, so lambda 1.0 becomes 0x8000; the second word is
                // fixed.
                val lam = (1.0 + 0.03 * sin(t * 0.8)).coerceIn(0.85, 1.15)
                val eq = (32768.0 * lam).toInt().coerceIn(0, 0xFFFF)
                val v = 18022
                wrapFrame("7E8", "41${cmd.substring(2)}%04X%04X".format(eq, v))
            }
            cmd == "012E" -> wrapFrame("7E8", "412E28")
            cmd == "0142" -> wrapFrame("7E8", "414235E8")
            cmd == "015C" -> wrapFrame("7E8", "415C%02X".format(coolant + 42))
            cmd == "10C0" -> wrapFrame("7E8", "50C0")
            cmd == "1081" -> wrapFrame("7E8", "5081")
            // Offset by 128 and limited to 90..220. With the sine at zero, (1.0 / 0.5) + 128 = 130
            // = 0x82.
            cmd == "221135" -> wrapFrame(
                "7E8", "621135%02X".format((((abs(sin(t * 0.4)) * 16.0 + 1.0) / 0.5).toInt() + 128).coerceIn(90, 220)),
            )
            cmd == "22113A" -> wrapFrame(
                "7E8", "62113A%02X".format((((abs(sin(t * 0.4 + 0.15)) * 16.0 + 0.5) / 0.5).toInt() + 128).coerceIn(90, 220)),
            )
            cmd == "221138" -> wrapFrame(
                "7E8", "621138%02X".format(((abs(sin(t * 0.4)) * 28.0 + 12.0) / 0.5).toInt().coerceIn(0, 200)),
            )
            cmd == "221139" -> wrapFrame(
                "7E8", "621139%02X".format(((abs(sin(t * 0.4)) * 27.0 + 11.5) / 0.5).toInt().coerceIn(0, 200)),
            )
            cmd == "22112D" -> wrapFrame("7E8", "62112D80")
            cmd == "22112E" -> wrapFrame("7E8", "62112E80")
            cmd == "221101" -> wrapFrame("7E8", "621101%02X".format((coolant + 50).coerceIn(0, 255)))
            cmd == "221107" -> wrapFrame("7E8", "6211074A")
            cmd == "221100" -> wrapFrame("7E8", "621100FFFFFFFF")
            cmd == "221120" -> wrapFrame("7E8", "621120FFFFFFFF")
            // Reports rpm / 12.5 truncated, so 720 rpm gives 57 = 0x0039.
            cmd == "221201" -> wrapFrame("7E8", "621201%04X".format((rpm / 12.5).toInt().coerceIn(0, 0xFFFF)))
            cmd == "30030001" || cmd == "310301" -> wrapFrame("7E8", "70030001")
            // Echoes the request bytes after the service, under positive response 71.
            cmd.startsWith("3105") -> wrapFrame("7E8", "71${cmd.substring(2)}")
            // These exact strings are tested before the 3001 mask branch, so 30010001 leaves
            // disabledCylMask unchanged.
            cmd == "3B0100" || cmd == "310101" || cmd == "30010001" ->
                wrapFrame("7E8", "7B0100")
            cmd.startsWith("3106") -> wrapFrame("7E8", "71${cmd.substring(2)}")
            cmd.startsWith("300D") || cmd.startsWith("300C") ->
                wrapFrame("7E8", "70${cmd.substring(2)}")
            // The third request byte becomes the mask: "30020501" disables cylinders 1 and 3 and
            // replies 70 02 05 01. A non-hex byte clears the mask.
            cmd.startsWith("3002") || cmd.startsWith("3001") -> {
                // Байт маски отключаемых цилиндров
                disabledCylMask = cmd.substring(4, 6).toIntOrNull(16) ?: 0
                wrapFrame("7E8", "70%s%02X01".format(cmd.substring(2, 4), disabledCylMask))
            }
            cmd == "2101" -> {
                val vvt1 = ((6 * sin(t * 0.4)).toInt() + 8).coerceIn(0, 40)
                val vvt2 = ((6 * sin(t * 0.4 + 0.2)).toInt() + 8).coerceIn(0, 40)
                val sol1 = ((12 * sin(t * 0.4)).toInt() + 24).coerceIn(0, 100)
                val sol2 = ((11 * sin(t * 0.4)).toInt() + 23).coerceIn(0, 100)
                wrapFrame("7E8", "6101%02X%02X%02X%02X8080".format(vvt1, vvt2, sol1, sol2))
            }
            // Mode 06 misfire results for MIDs A2 to A7; the last hex digit of the request picks
            // the case below.
            cmd in listOf("06A2", "06A3", "06A4", "06A5", "06A6", "06A7") -> {
                val cyl = cmd.last().digitToIntOrNull(16) ?: 2
                // The counter grows only when an A4 request lands on a tick divisible by 45, so
                // the polling rate sets how fast it climbs.
                if (tickCount % 45 == 0 && cyl == 4) misfireExtraCyl3++
                val mis = when (cyl) {
                    4 -> 14 + misfireExtraCyl3
                    6 -> 4
                    else -> 0
                }
                val cur = when (cyl) {
                    4 -> 2 + misfireExtraCyl3
                    6 -> 1
                    else -> 0
                }
                // Two records are built, each from the MID, fixed test bytes, a value word and
                // fixed limit words. Together they exceed one frame, so they go out as a
                // multi-frame reply.
                val id1 = cmd.substring(2) + "0B0C"
                val id2 = cmd.substring(2) + "0C0C"
                val r1 = id1 + "%04X0000FFFF".format(mis)
                val r2 = id2 + "%04X0000FFFF".format(cur)
                wrapMultiFrame("7E8", "46$r1$r2")
            }
            cmd == "03" -> wrapFrame("7E8", "4300")
            // The pending code stays until mode 04 runs; mode 03 always reports no stored codes.
            cmd == "07" -> wrapFrame("7E8", if (pendingP0303) "47010303" else "4700")
            cmd == "04" -> {
                // Mode 04 resets the misfire growth and the pending code together.
                misfireExtraCyl3 = 0
                pendingP0303 = false
                wrapFrame("7E8", "44")
            }
            // Mode 02 request: 02 <PID> <frame>. Frame 00 holds the values frozen with P0303.
            cmd.length == 6 && cmd.startsWith("02") && cmd.endsWith("00") -> {
                // Only these PIDs have frozen values: "020C00" answers 42 0C 00 0B 90. Any other
                // PID gets NO DATA, with no header or frame.
                val frozen = when (cmd.substring(2, 4)) {
                    "02" -> "0303"
                    "04" -> "5A"
                    "05" -> "7C"
                    "06" -> "84"
                    "07" -> "83"
                    "0C" -> "0B90"
                    "0D" -> "00"
                    "0F" -> "44"
                    else -> null
                }
                if (frozen != null) wrapFrame("7E8", "42${cmd.substring(2)}$frozen") else "NO DATA\r\n>"
            }
            cmd == "0902" -> {
                // The 17 characters plus 490201 make 20 bytes, sent as a first frame and two
                // consecutive frames.
                val vin = "JN1BAUJ32U0014892".toByteArray(Charsets.UTF_8).joinToString("") {
                    "%02X".format(it)
                }
                wrapMultiFrame("7E8", "490201$vin")
            }
            else -> {
                // Any other request gets a positive reply: the first two characters are dropped
                // and the rest is echoed after 61 with one zero byte. For example, "2105" gives 61
                // 05 00.
                val pid = cmd.drop(2)
                wrapFrame("7E8", "61${pid}00")
            }
        }
    }

    /** CVT (ISO-TP 0x7E1 ↔ 0x7E9). */
    private fun handleCvtCommand(cmd: String): String {
        val t = phaseSeconds()
        val speed = simSpeedKmh()
        val rpm = simRpm()
        // The raw temperature drifts between 128 and 156, inside the 115..175 limit.
        val tempRaw = ((14 * sin(t * 0.04)).toInt() + 142).coerceIn(115, 175)
        // Primary pulley speed is engine RPM, reduced by 8% while moving; secondary speed is
        // vehicle speed × 26.
        val pri = (rpm * (if (speed > 0) 0.92 else 1.0)).toInt()
        val sec = (speed * 26).toInt()
        // The ratio is computed only once sec exceeds 80, which needs at least 4 km/h. At 720 rpm
        // and 20 km/h, 662 / 520 gives 1.27.
        val ratio = if (sec > 80) (pri.toDouble() / sec).coerceIn(0.44, 2.45) else 2.37
        val primaryP = 0.48 + 1.15 * abs(sin(t * 0.45))
        val secondaryP = 0.70 + 1.4 * abs(sin(t * 0.40))
        val targetP = secondaryP - 0.04
        // 4 at standstill, otherwise 12 + 1.5 × speed; 20 km/h gives 42.
        val command = if (speed == 0) 4 else (12 + speed * 1.5).toInt()
        val solenoid = (650 + (primaryP * 120).toInt()).coerceIn(400, 1200)

        // Checked before the when because the write carries a variable data byte. "3B04FE" stores
        // −2 and echoes FE; a missing or non-hex byte stores 0.
        if (cmd.startsWith("3B04")) {
            // Знаковый байт торможения двигателем
            cvtEngineBraking = cmd.removePrefix("3B04").take(2).toIntOrNull(16)?.toByte()?.toInt() ?: 0
            return wrapFrame("7E9", "7B04%02X".format(cvtEngineBraking and 0xFF))
        }

        return when (cmd) {
            "1003", "10C0" -> wrapFrame("7E9", "50${cmd.drop(2)}")
            "1081" -> wrapFrame("7E9", "5081")
            "2101", "221101" -> {
                // 2101 and 221101 share a 50-byte record in which only the listed offsets are set
                // and the rest stay zero. A ratio of 1.27 lands in d[16] as 127.
                val d = IntArray(50) { 0 }
                d[0] = speed.coerceIn(0, 255)
                d[5] = (rpm / 32).coerceIn(0, 255)
                d[14] = (pri / 32).coerceIn(0, 255)
                d[16] = (ratio * 100).toInt().coerceIn(40, 255)
                d[18] = (sec / 32).coerceIn(0, 255)
                d[22] = command.coerceIn(4, 188)
                d[24] = command.coerceIn(4, 188)
                // Pressures are sent in 0.025 steps, so 1.0 becomes 40.
                d[27] = (secondaryP / 0.025).toInt().coerceIn(0, 255)
                d[28] = (primaryP / 0.025).toInt().coerceIn(0, 255)
                d[29] = tempRaw
                d[32] = (command + 30).coerceIn(30, 240)
                d[33] = (command + 30).coerceIn(30, 240)
                d[36] = (targetP / 0.025).toInt().coerceIn(0, 255)
                // The solenoid value is split big-endian across two bytes.
                d[46] = (solenoid shr 8) and 0xFF
                d[47] = solenoid and 0xFF
                wrapMultiFrame("7E9", "6101" + d.joinToString("") { "%02X".format(it) })
            }
            "2102" -> {
                // Pressures are sent as hundredths in big-endian pairs at offsets 4..9; 0.48
                // becomes 0x0030.
                val d = IntArray(12) { 0 }
                val pP = (primaryP * 100).toInt().coerceIn(0, 650)
                val sP = (secondaryP * 100).toInt().coerceIn(0, 650)
                val tP = (targetP * 100).toInt().coerceIn(0, 650)
                d[4] = (pP shr 8) and 0xFF
                d[5] = pP and 0xFF
                d[6] = (sP shr 8) and 0xFF
                d[7] = sP and 0xFF
                d[8] = (tP shr 8) and 0xFF
                d[9] = tP and 0xFF
                wrapMultiFrame("7E9", "6102" + d.joinToString("") { "%02X".format(it) })
            }
            "2103" -> wrapFrame("7E9", "6103%08X".format(cvtDeterioration))
            "221102" -> wrapFrame("7E9", "621102%08X%02X".format(cvtDeterioration, cvtEngineBraking and 0xFF))
            "3B0200000000", "310101" -> {
                // Resets the value that 2103 and 221102 report.
                cvtDeterioration = 0
                wrapFrame("7E9", "71010100")
            }
            "14FF00", "140000", "14FFFF", "14FFFFFF", "14" -> wrapFrame("7E9", "54")
            "1902AF" -> wrapFrame("7E9", "5902FF")
            "17FF00" -> wrapFrame("7E9", "5700")
            "1800FF00" -> wrapFrame("7E9", "5800")
            "03" -> wrapFrame("7E9", "4300")
            "04" -> wrapFrame("7E9", "44")
            else -> wrapFrame("7E9", "6100")
        }
    }

    /** ABS — на стоянке отдаёт давление тормоза и стоп-сигнал. */
    private fun handleAbsCommand(cmd: String): String {
        val t = phaseSeconds()
        val speed = simSpeedKmh()
        // Wheel speeds are km/h × 10. Above 5 km/h, front right reads 2 higher and rear left 1
        // lower.
        val wheelBase = (speed * 10).toDouble()
        val fl = wheelBase.toInt()
        val fr = (wheelBase + if (speed > 5) 2 else 0).toInt()
        val rl = (wheelBase - if (speed > 5) 1 else 0).toInt()
        val rr = wheelBase.toInt()
        // Brake pressure and the stop switch are set only while stationary.
        val brakePressMpa = if (speed == 0) 0xF0 else 0x00
        val stopSw = if (speed == 0) 0x01 else 0x00

        // For 2101, the reply packs four wheel words, the pressure word, a wave word, the stop
        // switch, two more wave words and a zero byte. That makes 20 bytes including 6101, sent as
        // multi-frame.
        return when (cmd) {
            "10C0" -> wrapFrame("760", "50C0")
            "2100" -> wrapFrame("760", "6100F8000000")
            "2101" -> wrapMultiFrame(
                "760",
                "6101" + "%04X%04X%04X%04X".format(fl, fr, rl, rr) +
                    "%04X%04X%02X".format(brakePressMpa, (500 + 18 * sin(t * 0.4)).toInt(), stopSw) +
                    "%04X%04X00".format(
                        (500 + 2.5 * sin(t * 0.4) * 10).toInt(),
                        (500 + 0.08 * sin(t * 0.4) * 100).toInt(),
                    ),
            )
            "221100" -> wrapFrame("760", "62110080000000")
            "03" -> wrapFrame("760", "5902FF") // no DTC
            "17FF00", "1902AF" -> wrapFrame("760", "5902FF")
            "04" -> wrapFrame("760", "54")
            "14FFFFFF" -> wrapFrame("760", "54")
            else -> wrapFrame("760", "6100")
        }
    }

    /** SRS/Airbag. */
    private fun handleSrsCommand(cmd: String): String = when (cmd) {
        "2101" -> wrapMultiFrame("772", "61010100011617151618171516")
        "03" -> wrapFrame("772", "5902FF")
        "04" -> wrapFrame("772", "54")
        "14FFFFFF" -> wrapFrame("772", "54")
        "17FF00", "1902AF" -> wrapFrame("772", "5902FF")
        "10C0" -> wrapFrame("772", "50C0")
        else -> wrapFrame("772", "6100")
    }

    /** BCM — двери, освещение, поворотники, настройки комфорта. */
    private fun handleBcmCommand(cmd: String): String = when {
        cmd == "10C0" -> wrapFrame("765", "50C0")
        cmd == "2100" -> wrapFrame("765", "6100C0010000")
        // Exact matches are tested before the generic 30 actuator branch, so 3000 gets this fixed
        // reply.
        cmd == "3000" -> wrapFrame("765", "700043FC0000")
        cmd == "3B00" -> wrapFrame("765", "7B0000010000")
        cmd == "2101" -> {
            // In the door byte, 0x10 is trunk open and 0x40 is central lock. The lamp byte has one
            // bit per light, so low beam with hazard gives 0x09.
            val doors = (if (trunkOpen) 0x10 else 0x00) or (if (centralLocked) 0x40 else 0x00)
            val lamp = (if (lowBeamOn) 0x01 else 0x00) or
                (if (highBeamOn) 0x02 else 0x00) or
                (if (fogLightsOn) 0x04 else 0x00) or
                (if (hazardOn) 0x08 else 0x00) or
                (if (turnLeftOn) 0x10 else 0x00) or
                (if (turnRightOn) 0x20 else 0x00) or
                (if (interiorLightOn) 0x40 else 0x00) or
                (if (rearDefoggerOn) 0x80 else 0x00)
            wrapFrame("765", "6101%02X%02X0301".format(doors, lamp))
        }
        cmd == "2110" -> {
            val c = comfortSettings
            // Unlock mode sits in bits 1..2, so auto-lock by speed plus unlock mode 2 gives 0x05.
            // Sensitivity is sent offset by 2 in the low nibble, which the −2 on write undoes for
            // values −2..13.
            val lock =
                (if (c.autoDoorLockBySpeed) 0x01 else 0) or
                    (((c.autoDoorUnlockMode and 0x03) shl 1)) or
                    (if (c.selectiveUnlock) 0x08 else 0) or
                    (if (c.oneTouchTurnSignal) 0x10 else 0) or
                    (if (c.autoHeadlampWasher) 0x20 else 0) or
                    (if (c.autoMirrorFold) 0x40 else 0) or
                    (if (c.speedSensitiveWipers) 0x80 else 0)
            wrapFrame(
                "765",
                "6110%02X%02X%02X%02X%02X%02X".format(
                    lock,
                    c.headlampAutoOffSec and 0xFF,
                    (c.autoLightSensitivity + 2) and 0x0F,
                    c.interiorLampDelaySec and 0xFF,
                    c.answerBackMode and 0x03,
                    if (c.easyAccessSeatSlide) 1 else 0,
                ),
            )
        }
        cmd.startsWith("30") -> {
            // Toggle requests flip their state, so sending one twice restores it. Lock and unlock
            // set fixed values, and 3009 and 300C are acknowledged with no state change.
            // Unrecognised codes get 7F 30 12.
            val handled = when (cmd) {
                "30012001" -> { fogLightsOn = !fogLightsOn; true }
                "30022001" -> { lowBeamOn = !lowBeamOn; true }
                "30032001" -> { highBeamOn = !highBeamOn; true }
                "30070001" -> { centralLocked = true; true }
                "30070002" -> { centralLocked = false; true }
                "30070003" -> { centralLocked = false; true }
                "30080001" -> { trunkOpen = !trunkOpen; true }
                "30092001" -> true
                "300B2001" -> { hazardOn = !hazardOn; true }
                "300C2001" -> true
                "300D2001" -> { rearDefoggerOn = !rearDefoggerOn; true }
                "300E2001" -> { interiorLightOn = !interiorLightOn; true }
                else -> false
            }
            if (handled) wrapFrame("765", "70${cmd.drop(2)}") else wrapFrame("765", "7F3012")
        }
        // Needs at least five data bytes, which is 14 characters with 3B10. If there is no sixth
        // byte, easy-access seat slide keeps its value. The positive reply is sent even when fewer
        // than five bytes parse.
        cmd.startsWith("3B10") && cmd.length >= 14 -> {
            val bytes = cmd.removePrefix("3B10").chunked(2).mapNotNull { it.toIntOrNull(16) }
            if (bytes.size >= 5) {
                val b1 = bytes[0]
                comfortSettings = comfortSettings.copy(
                    autoDoorLockBySpeed = b1 and 0x01 != 0,
                    autoDoorUnlockMode = (b1 shr 1) and 0x03,
                    selectiveUnlock = b1 and 0x08 != 0,
                    oneTouchTurnSignal = b1 and 0x10 != 0,
                    autoHeadlampWasher = b1 and 0x20 != 0,
                    autoMirrorFold = b1 and 0x40 != 0,
                    speedSensitiveWipers = b1 and 0x80 != 0,
                    headlampAutoOffSec = bytes[1],
                    autoLightSensitivity = (bytes[2] and 0x0F) - 2,
                    interiorLampDelaySec = bytes[3],
                    answerBackMode = bytes[4] and 0x03,
                    easyAccessSeatSlide = if (bytes.size >= 6) bytes[5] and 0x01 != 0 else comfortSettings.easyAccessSeatSlide,
                )
            }
            wrapFrame("765", "7B10")
        }
        cmd == "1902AF" -> wrapFrame("765", "5902FF")
        cmd == "17FF00" -> wrapFrame("765", "5700")
        cmd in listOf("14FF00", "140000", "14FFFF", "14FFFFFF") -> wrapFrame("765", "54")
        else -> wrapFrame("765", "6100")
    }

    /** AFS — корректор фар. */
    private fun handleAfsCommand(cmd: String): String {
        val t = phaseSeconds()
        // The rear value moves within 119..131 and the front within 125..131.
        val rear = (125 + 6 * sin(t * 0.9)).toInt().coerceIn(20, 235)
        val front = (128 + 3 * sin(t * 0.5)).toInt().coerceIn(20, 235)
        val init = if (levelizerInitialized) 1 else 0
        // Requests matching no branch get 7F, the service byte and 12.
        return when {
            cmd == "10C0" || cmd == "1003" -> wrapFrame("768", "50${cmd.drop(2)}")
            cmd == "1081" -> wrapFrame("768", "5081")
            cmd == "2100" -> wrapFrame("768", "6100C0000000")
            cmd == "3000" -> wrapFrame("768", "700080000000")
            cmd == "3100" -> wrapFrame("768", "7100C0000000")
            cmd == "3B00" -> wrapFrame("768", "7B0000000000")
            cmd == "2101" -> wrapFrame("768", "6101%02X%02X%02X00".format(rear, front, init))
            cmd == "2102" -> wrapFrame("768", "61024A4E303041")
            // Marks the levelizer initialised and clears its DTC; the reply echoes two bytes after
            // the service.
            cmd.startsWith("3101") || cmd.startsWith("3102") -> {
                levelizerInitialized = true
                levelizerDtcActive = false
                wrapFrame("768", "71${cmd.drop(2).take(4)}")
            }
            cmd.startsWith("3001") -> wrapFrame("768", "700100")
            // DTC reads report the stored code only until initialisation or a clear request.
            cmd == "17FF00" -> if (levelizerDtcActive) wrapFrame("768", "5701A08220") else wrapFrame("768", "5700")
            cmd == "1902AF" -> if (levelizerDtcActive) wrapFrame("768", "590209A0820008") else wrapFrame("768", "590209")
            cmd in listOf("14FF00", "140000", "14FFFF", "14FFFFFF") -> {
                levelizerDtcActive = false
                wrapFrame("768", "54")
            }
            else -> wrapFrame("768", "7F${cmd.take(2)}12")
        }
    }

    /**
     * Shared handler for 743, 744 and 74D, which differ only in response header and 2101 data. A
     * six-byte 2101 payload still goes out as a lone first frame. Requests not listed get 7F, the
     * service byte and 11.
     */
    private fun wrapSimpleExtra(rxHeader: String, cmd: String, payload2101: String): String = when (cmd) {
        "2100" -> wrapFrame(rxHeader, "610080000000")
        "2101" -> wrapMultiFrame(rxHeader, payload2101)
        "1902AF" -> wrapFrame(rxHeader, "590209")
        "1003", "10C0" -> wrapFrame(rxHeader, "50${cmd.drop(2)}")
        "1081" -> wrapFrame(rxHeader, "5081")
        "17FF00" -> wrapFrame(rxHeader, "7F1711")
        else -> wrapFrame(rxHeader, "7F${cmd.take(2)}11")
    }

    /**
     * Builds a single frame from a length byte, the payload and zero padding to eight bytes. "44"
     * becomes 0144000000000000, and when headers are on the response header is prefixed with no
     * space. A seven-byte payload such as 621100FFFFFFFF fills the frame exactly.
     */
    private fun wrapFrame(rxHeader: String, payloadHex: String): String {
        val len = payloadHex.length / 2
        val frame = "%02X%s".format(len, payloadHex).padEnd(16, '0')
        return if (headersEnabled) "$rxHeader$frame\r\n>" else "$frame\r\n>"
    }

    /**
     * A first frame carries 1, a three-digit length and six bytes. Each consecutive frame carries
     * seven zero-padded bytes, with PCI 0x21, 0x22 and so on, wrapping from 0x2F to 0x20. The
     * 13-byte SRS 2101 payload gives 100D610101000116, then 2117151618171516.
     */
    private fun wrapMultiFrame(rxHeader: String, payloadHex: String): String {
        val len = payloadHex.length / 2
        val first = payloadHex.take(12)
        val rest = payloadHex.drop(12).chunked(14)
        val sb = StringBuilder()
        val prefix = if (headersEnabled) rxHeader else ""
        sb.append("1%03X%s\r\n".format(len, first).let { line ->
            if (prefix.isEmpty()) line else "$prefix$line"
        })
        rest.forEachIndexed { index, chunk ->
            val pci = 0x20 or ((index + 1) and 0x0F)
            sb.append("%s%02X%s\r\n".format(prefix, pci, chunk.padEnd(14, '0')))
        }
        // One prompt follows all frames, on its own line.
        sb.append(">")
        return sb.toString()
    }
}

/*
 * STAND-IN, NOT PART OF THE APP: a pretend Digitronic / STAG gas ECU for tests and bench runs.
 *
 * The real gas ECU is a device on the other end of a Bluetooth link. This class plays that device:
 * it keeps a small model of its own state (RPM, gas pressure, MAP, reducer and gas temperatures,
 * petrol and gas injection times, battery voltage, stored fault flags), answers the requests the
 * app sends (attach, auth, mask, live poll 0x14, fault read 0x40, fault clear 0x41, anything else
 * with an acknowledgement) and builds every reply by the protocol's rules:
 * <D2> <00> <LEN_HI> <LEN_LO> <CMD|0x80> <PAYLOAD…> <CRC>, LEN = CMD..CRC, CRC = sum of all
 * bytes before it mod 256. Bytes that are not a request frame are echoed back.
 *
 * Two ways to put it on the line:
 *  - as a GasAdapterTransport (writeHex in, frames out);
 *  - as the far end of a byte stream pair, e.g. a Bluetooth socket, with serve(input, output).
 */
package com.velmevex.consultdiag.stubs.gasecu

import com.velmevex.consultdiag.protocol.GasAdapterTransport
import com.velmevex.consultdiag.protocol.bytesToHex
import com.velmevex.consultdiag.protocol.hexToBytes
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

class GasEcuStandIn(
    override val name: String = "Стенд газового ЭБУ",
) : GasAdapterTransport {

    private val _frames = MutableSharedFlow<String>(extraBufferCapacity = 256)
    override val frames: SharedFlow<String> = _frames.asSharedFlow()
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val errors: SharedFlow<String> = _errors.asSharedFlow()

    @Volatile private var linked = false
    override val isConnected: Boolean get() = linked

    // --- state of the pretend ECU ---
    private var livePolls = 0
    private var faultFlags = byteArrayOf(0x04, 0x00, 0x01, 0x00)
    private val pending = ArrayList<Byte>()

    override suspend fun connect(): List<String> {
        linked = true
        return listOf("$name на связи")
    }

    override suspend fun disconnect() {
        linked = false
    }

    override suspend fun writeHex(hex: String): Boolean = withContext(Dispatchers.IO) {
        if (!linked) return@withContext false
        val bytes = hexToBytes(hex) ?: return@withContext false
        for (reply in receive(bytes)) _frames.emit(bytesToHex(reply))
        true
    }

    /** Plays the ECU on a byte stream pair until the input ends or breaks. */
    fun serve(input: InputStream, output: OutputStream) {
        val buf = ByteArray(256)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                for (reply in receive(buf.copyOf(n))) {
                    output.write(reply)
                    output.flush()
                }
            }
        } catch (_: IOException) {
        }
    }

    /** Takes bytes from the line and returns what the ECU sends back; partial frames wait. */
    @Synchronized
    fun receive(bytes: ByteArray): List<ByteArray> {
        pending.addAll(bytes.toList())
        val out = ArrayList<ByteArray>()
        val echo = ArrayList<Byte>()
        while (pending.isNotEmpty()) {
            val prefix = pending[0].toInt() and 0xFF
            val startsFrame = (prefix == 0xAC || prefix == 0x73) &&
                (pending.size < 2 || pending[1].toInt() == 0x00)
            if (!startsFrame) {
                echo.add(pending.removeAt(0))
                continue
            }
            if (pending.size < 4) break
            val len = ((pending[2].toInt() and 0xFF) shl 8) or (pending[3].toInt() and 0xFF)
            if (len < 2) {
                echo.add(pending.removeAt(0))
                continue
            }
            if (pending.size < len + 4) break
            val req = pending.subList(0, len + 4).toByteArray()
            pending.subList(0, len + 4).clear()
            if (echo.isNotEmpty()) {
                out.add(echo.toByteArray())
                echo.clear()
            }
            if ((checksum(req, req.size - 1) and 0xFF) != (req.last().toInt() and 0xFF)) {
                out.add(req)
                continue
            }
            out.add(answer(req[4].toInt() and 0xFF, req.copyOfRange(5, req.size - 1)))
        }
        if (echo.isNotEmpty()) out.add(echo.toByteArray())
        return out
    }

    private fun answer(cmd: Int, payload: ByteArray): ByteArray = when (cmd) {
        0x14 -> liveFrame()
        0x40 -> frame(0xC0, faultFlags.copyOf())
        0x41 -> {
            faultFlags = ByteArray(faultFlags.size)
            frame(0xC1, payload)
        }
        else -> frame(cmd or 0x80, payload)
    }

    /** Live answer 0x94; each poll moves the engine along a slow rev cycle and warms the reducer. */
    private fun liveFrame(): ByteArray {
        livePolls++
        val load = (1 - cos(livePolls / 6.0)) / 2                // 0..1
        val rpm = (800 + 1700 * load).roundToInt()
        val mapBar = 0.32 + 0.55 * load
        val gasPressureBar = mapBar + 1.05 - 0.1 * load
        val reducerC = minOf(20 + livePolls, 68)
        val gasC = minOf(15 + livePolls / 2, 38)
        val batteryMv = 13900 + (200 * load).roundToInt()
        val petrolMs = 2.6 + 5.0 * load
        val gasMs = petrolMs * 1.3

        val p = ByteArray(94)                                    // bytes 5..98 of a 100-byte frame
        fun put16(at: Int, v: Int) { p[at - 5] = (v shr 8).toByte(); p[at - 4] = v.toByte() }
        fun put32(at: Int, v: Long) { for (i in 0..3) p[at - 5 + i] = (v shr (24 - 8 * i)).toByte() }
        put16(8, (gasPressureBar * 100).roundToInt())
        put16(10, (mapBar * 100).roundToInt())
        put16(12, reducerC)
        put16(14, gasC)
        put16(16, rpm)
        put16(18, batteryMv)
        for (cyl in 0 until 6) {
            val spread = 1 + (cyl - 2.5) * 0.01
            put32(26 + cyl * 4, (petrolMs * spread / 0.005).roundToInt().toLong())
            put32(74 + cyl * 4, (gasMs * spread / 0.005).roundToInt().toLong())
        }
        return frame(0x94, p)
    }

    private fun frame(cmd: Int, payload: ByteArray): ByteArray {
        val len = payload.size + 2
        val f = ByteArray(len + 4)
        f[0] = 0xD2.toByte()
        f[1] = 0x00
        f[2] = (len shr 8).toByte()
        f[3] = len.toByte()
        f[4] = cmd.toByte()
        payload.copyInto(f, 5)
        f[f.size - 1] = checksum(f, f.size - 1).toByte()
        return f
    }

    private fun checksum(bytes: ByteArray, count: Int): Int {
        var sum = 0
        for (i in 0 until count) sum = (sum + (bytes[i].toInt() and 0xFF)) and 0xFF
        return sum
    }
}

/*
 * Implements ElmTransport over the Android USB host API. connect() picks an attached device, gets
 * USB permission through a broadcast-backed dialog, and claims the first interface that has both
 * bulk IN and bulk OUT endpoints. It then sets the chip's baud rate with vendor-specific control
 * transfers chosen by vendor ID. The connection, interface, endpoints and device live in mutable
 * fields that connect() fills and disconnect() clears, and every I/O method reads them, so
 * commands work only between those two calls. sendCommand drains stale input, writes the command
 * and collects ASCII until the '>' prompt or a deadline, while readRawStream simply collects input
 * for a fixed time.
 */
package com.velmevex.consultdiag.protocol

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * USB OTG serial ELM327 transport via Android USB Host API.
 *
 * Supports:
 *   - Scanmatik 2 — with scanmatikMode=true the device is picked by VID/name, and an adapter
 *     that does not answer ELM AT commands is reported as using the proprietary J2534 protocol.
 *   - FTDI, CP210x, CH340/CH341, PL2303 and STMicro serial chips
 *   - Any ELM327 USB adapter that exposes bulk-IN + bulk-OUT endpoints
 *
 * The transport sends raw ELM327 AT commands and reads until the '>' prompt.
 * The USB permission dialog is handled by connect() when needed.
 */
class UsbSerialElmTransport(
    private val context: Context,
    private val scanmatikMode: Boolean = false,
    private val baudRate: Int = 38400
) : ElmTransport {

    companion object {
        /**
         * The PendingIntent's intent and the receiver's filter both use this action, so the two
         * must stay equal for the permission result to arrive.
         */
        private const val ACTION_USB_PERMISSION = "com.velmevex.consultdiag.USB_PERMISSION"

        /**
         * Only pickDevice uses this set; configureBaudRate has its own branches, so the PL2303 and
         * STMicro IDs fall through to its generic else branch.
         */
        private val KNOWN_SERIAL_VIDS = setOf(
            0x0403, // FTDI
            0x10C4, // Silicon Labs CP210x
            0x1A86, // QinHeng CH340/CH341
            0x067B, // Prolific PL2303
            0x0483  // STMicroelectronics
        )
    }

    /**
     * These fields are set together in connect() only after the interface is claimed, and cleared
     * together in disconnect().
     */
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var epIn: UsbEndpoint? = null
    private var epOut: UsbEndpoint? = null
    private var deviceRef: UsbDevice? = null

    override val name: String get() = if (scanmatikMode) "Scanmatik 2 USB" else "USB-OTG Serial"

    /**
     * This reflects only the fields and does not query USB, so an unplugged adapter still reads as
     * connected until disconnect() runs, for example after a failed write.
     */
    override fun isConnected(): Boolean =
        connection != null && epIn != null && epOut != null

    // ── Connection ────────────────────────────────────────────────────────────

    override suspend fun connect(): Unit = withContext(Dispatchers.IO) {
        // The safe cast turns a null service and a wrong type into the same IOException.
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw IOException("USB Host недоступен на этом устройстве")

        val deviceList = manager.deviceList.values.toList()
        if (deviceList.isEmpty()) {
            throw IOException("USB-адаптер не обнаружен. Подключите адаптер через OTG-кабель.")
        }

        // pickDevice returns null only when no device matches its three tiers.
        val device = pickDevice(deviceList)
            ?: throw IOException("Совместимый USB OBD-адаптер не найден среди подключённых устройств")

        // awaitUsbPermission returns false both on denial and on its 15 s timeout; the message
        // falls back to deviceName when productName is null.
        if (!manager.hasPermission(device)) {
            val granted = awaitUsbPermission(manager, device)
            if (!granted) {
                throw IOException("Доступ к USB не разрешён («${device.productName ?: device.deviceName}»). " +
                        "Разрешите доступ в системном диалоге и повторите.")
            }
        }

        // The lookup runs again for the chosen device, because the first two pickDevice tiers
        // never check endpoints.
        val (iface, inEp, outEp) = findBulkEndpoints(device)
            ?: run {
                // The J2534 wording is used in scanmatik mode or for vendor 0x20A0; other devices
                // get the VID:PID text.
                val reason = if (scanmatikMode || device.vendorId == 0x20A0)
                    "Обнаружен Scanmatik / нестандартный USB-интерфейс (VID=${device.vendorId}): " +
                    "стандартный COM/AT-порт не найден, требуется драйвер J2534."
                else
                    "Не найдены Bulk IN/OUT endpoint у USB-устройства (${device.vendorId}:${device.productId})"
                throw IOException(reason)
            }

        val conn = manager.openDevice(device)
            ?: throw IOException("Не удалось открыть USB-устройство")
        // The force flag lets the claim detach a kernel driver. On failure the connection is
        // closed here because the fields are not set yet, so disconnect() would not see it.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw IOException("Не удалось захватить USB-интерфейс")
        }

        // The fields must be set before the baud setup and the probe, since sendCommandRaw reads
        // them; this is also why the scanmatik failure path calls disconnect().
        connection = conn
        usbInterface = iface
        epIn = inEp
        epOut = outEp
        deviceRef = device

        // Configure baud rate on the chip
        configureBaudRate(conn, device.vendorId, baudRate)

        // Verify ELM responds; try alternate baud rate on failure
        val test = runCatching { sendCommandRaw("ATI", 600) }.getOrDefault("")
        // runCatching maps any probe exception to "", which counts as no response; an ELM or STN
        // banner or a bare prompt is enough.
        val liveFound = test.contains("ELM", ignoreCase = true) ||
            test.contains("STN", ignoreCase = true) ||
            test.contains(">")

        if (!liveFound) {
            // Examples: 38400 gives 115200, 115200 gives 38400, and any other rate such as 9600
            // gives 115200.
            val altBaud = if (baudRate == 115200) 38400 else 115200
            configureBaudRate(conn, device.vendorId, altBaud)

            // Only scanmatik mode probes again, with ATZ; otherwise connect() returns after
            // switching to the alternate rate.
            if (scanmatikMode) {
                val altTest = runCatching { sendCommandRaw("ATZ", 700) }.getOrDefault("")
                // This second check accepts ELM or '>' but not STN.
                if (!altTest.contains("ELM", ignoreCase = true) && !altTest.contains(">")) {
                    disconnect()
                    throw IOException(
                        "Scanmatik 2 USB обнаружен, но использует проприетарный J2534-протокол " +
                        "вместо ELM AT-команд."
                    )
                }
            }
        }
    }

    /** Запрашивает USB-разрешение и подписывается на broadcast результата. */
    private suspend fun awaitUsbPermission(manager: UsbManager, device: UsbDevice): Boolean {
        val result = kotlinx.coroutines.withTimeoutOrNull(15_000) {
            kotlinx.coroutines.CompletableDeferred<Boolean>().also { deferred ->
                val receiver = object : android.content.BroadcastReceiver() {
                    override fun onReceive(ctx: Context?, intent: android.content.Intent?) {
                        if (intent?.action == ACTION_USB_PERMISSION) {
                            // The receiver unregisters itself on the first matching broadcast, and
                            // the isCompleted guard keeps a repeated broadcast from overriding the
                            // first result.
                            runCatching { context.unregisterReceiver(this) }
                            if (!deferred.isCompleted) {
                                // A missing extra defaults to false, so it is treated as a denial.
                                deferred.complete(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                            }
                        }
                    }
                }
                val filter = android.content.IntentFilter(ACTION_USB_PERMISSION)
                // Android 13 added the export flag to registerReceiver; older APIs take the
                // two-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(receiver, filter)
                }
                // setPackage limits the broadcast to this app. FLAG_MUTABLE on Android 12 and
                // later lets the system add the device and grant extras to the intent.
                val pending = android.app.PendingIntent.getBroadcast(
                    context, 0,
                    android.content.Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                        android.app.PendingIntent.FLAG_MUTABLE
                    else 0
                )
                manager.requestPermission(device, pending)
                // deferred is awaited outside this block
            }.await()
        }
        return result ?: false
    }

    // ── Device identification ─────────────────────────────────────────────────

    private fun pickDevice(devices: List<UsbDevice>): UsbDevice? {
        // 1. Try Scanmatik by VID/name
        if (scanmatikMode) {
            // Product and manufacturer names are concatenated, so a null name becomes the text
            // "null", which matches neither keyword.
            val sm = devices.firstOrNull { d ->
                val pname = (d.productName + " " + d.manufacturerName).lowercase()
                d.vendorId == 0x20A0 || pname.contains("scanmatik") || pname.contains("sm2")
            }
            if (sm != null) return sm
        }

        // 2. Try known serial chips
        val serial = devices.firstOrNull { it.vendorId in KNOWN_SERIAL_VIDS }
        // The first device with a known VID wins even without bulk endpoints, and connect() then
        // fails at the endpoint lookup.
        if (serial != null) return serial

        // 3. Fallback: any device with bulk endpoints
        return devices.firstOrNull { findBulkEndpoints(it) != null }
    }

    // ── Endpoint discovery ────────────────────────────────────────────────────

    private fun findBulkEndpoints(device: UsbDevice): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
        // Interfaces are scanned in order and the first with both directions is returned; inside
        // it the first bulk IN and the first bulk OUT are kept, and non-bulk endpoints such as
        // interrupt ones are skipped.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            var inEp: UsbEndpoint? = null
            var outEp: UsbEndpoint? = null
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (ep.direction == UsbConstants.USB_DIR_IN && inEp == null) inEp = ep
                if (ep.direction == UsbConstants.USB_DIR_OUT && outEp == null) outEp = ep
            }
            if (inEp != null && outEp != null) return Triple(iface, inEp, outEp)
        }
        return null
    }

    // ── Baud-rate configuration ───────────────────────────────────────────────

    private fun configureBaudRate(conn: UsbDeviceConnection, vid: Int, baud: Int) {
        // Each control transfer waits at most 500 ms, and the return values are ignored, so a
        // failed setup does not stop connect(); only the later probe shows a wrong rate.
        val timeout = 500
        when (vid) {
            0x0403 -> {
                // FTDI FT232
                // Reset
                conn.controlTransfer(0x40, 0x00, 0x0000, 0, null, 0, timeout)
                // Divisor
                val divisor = 3_000_000 / baud
                // The divisor uses integer division: 38400 gives 78 (from 78.125) and 115200 gives
                // 26.
                conn.controlTransfer(0x40, 0x03, divisor, 0, null, 0, timeout)
                // 8N1
                conn.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, timeout)
            }
            0x10C4 -> {
                // CP210x
                // Enable UART
                conn.controlTransfer(0x41, 0x00, 0x0001, 0, null, 0, timeout)
                // The baud is packed little-endian; 38400 = 0x9600 becomes bytes 00 96 00 00.
                val baudBuf = byteArrayOf(
                    (baud and 0xFF).toByte(),
                    ((baud shr 8) and 0xFF).toByte(),
                    ((baud shr 16) and 0xFF).toByte(),
                    ((baud shr 24) and 0xFF).toByte()
                )
                conn.controlTransfer(0x41, 0x1E, 0x0000, 0, baudBuf, 4, timeout)
            }
            0x1A86 -> {
                // CH340/CH341 — simplified SET_BAUDRATE
                conn.controlTransfer(0x40, 0xA1, 0x0000, 0, null, 0, timeout)
                // Only two settings exist: rates at or above 115200 versus everything below, so
                // 9600 and 38400 both get the lower one.
                val (bIdxH, bIdxL) = if (baud >= 115200) Pair(0x0302, 0xCC) else Pair(0x0302, 0x8A)
                conn.controlTransfer(0x40, 0x9A, 0x1312, bIdxL, null, 0, timeout)
                // Only the low byte of bIdxH is sent: 0x0302 and 0xFF gives 0x02.
                conn.controlTransfer(0x40, 0x9A, 0x0F2C, (bIdxH and 0xFF), null, 0, timeout)
            }
            else -> {
                val lineCoding = byteArrayOf(
                    (baud and 0xFF).toByte(),
                    ((baud shr 8) and 0xFF).toByte(),
                    ((baud shr 16) and 0xFF).toByte(),
                    ((baud shr 24) and 0xFF).toByte(),
                    0x00, 0x00, 0x08
                )
                // DTR+RTS
                conn.controlTransfer(0x21, 0x22, 0x0003, 0, null, 0, timeout)
                // Set line coding
                conn.controlTransfer(0x21, 0x20, 0x0000, 0, lineCoding, 7, timeout)
            }
        }
    }

    // ── Disconnect ────────────────────────────────────────────────────────────

    override suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        // References are captured and the fields nulled first, so isConnected() turns false at
        // once and running read loops stop. Separate runCatching calls make sure close still runs
        // if release throws, and a second call finds nulls and does nothing.
        val conn = connection
        val iface = usbInterface
        connection = null
        usbInterface = null
        epIn = null
        epOut = null
        deviceRef = null
        if (conn != null && iface != null) {
            runCatching { conn.releaseInterface(iface) }
            runCatching { conn.close() }
        } else if (conn != null) {
            runCatching { conn.close() }
        }
    }

    // ── Command I/O ───────────────────────────────────────────────────────────

    override suspend fun sendCommand(command: String, timeoutMs: Long): String =
        withContext(Dispatchers.IO) { sendCommandRaw(command, timeoutMs) }

    /**
     * connect() calls this directly because it is already on Dispatchers.IO; sendCommand adds the
     * dispatcher switch for other callers.
     */
    private suspend fun sendCommandRaw(command: String, timeoutMs: Long): String {
        val conn = connection ?: throw IOException("USB-соединение закрыто")
        val inEp = epIn ?: throw IOException("USB IN endpoint недоступен")
        val outEp = epOut ?: throw IOException("USB OUT endpoint недоступен")

        // Drain any stale data
        val drain = ByteArray(maxOf(inEp.maxPacketSize, 64))
        // An adapter that is still streaming never reads empty, so draining ends after 300 ms and
        // the command, which also stops the stream, is written.
        val drainDeadline = System.nanoTime() + 300_000_000L
        while (System.nanoTime() < drainDeadline) {
            // Each drain read waits 15 ms, and an empty or failed read ends the drain early.
            val n = conn.bulkTransfer(inEp, drain, drain.size, 15)
            if (n <= 0) break
        }

        // Write command
        val cmdBytes = (command.trim() + "\r").toByteArray(Charsets.US_ASCII)
        val written = conn.bulkTransfer(outEp, cmdBytes, cmdBytes.size, 800)
        // On a write error disconnect() clears the fields, so later calls fail fast at the null
        // checks.
        if (written < 0) {
            disconnect()
            throw IOException("USB OTG: потеряна связь при отправке команды")
        }

        // Read until '>'
        val sb = StringBuilder()
        val buf = ByteArray(maxOf(inEp.maxPacketSize, 128))
        // timeoutMs is converted to nanoseconds; 600 ms becomes 600_000_000 ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L

        while (System.nanoTime() < deadline) {
            // This check each round lets a concurrent disconnect() end the wait with an exception.
            if (!isConnected()) throw IOException("USB OTG отсоединён")
            val n = conn.bulkTransfer(inEp, buf, buf.size, 80)
            // An empty read pauses for 10 ms; delay is also a point where coroutine cancellation
            // takes effect.
            if (n <= 0) {
                delay(10)
                continue
            }
            sb.append(String(buf, 0, n, Charsets.US_ASCII))
            // The loop stops at the first '>' anywhere in the text so far, and bytes after it in
            // the same packet stay in the result.
            if (sb.contains('>')) break
        }

        // On a deadline the partial text, possibly empty, is returned without error, so callers
        // must check for content themselves, as connect() does.
        return sb.toString()
    }

    // ── Raw stream ────────────────────────────────────────────────────────────

    override suspend fun readRawStream(durationMs: Long): String = withContext(Dispatchers.IO) {
        // When not connected this returns "" instead of throwing.
        val conn = connection ?: return@withContext ""
        val inEp = epIn ?: return@withContext ""
        val sb = StringBuilder()
        val buf = ByteArray(maxOf(inEp.maxPacketSize, 256))
        val deadlineMs = System.currentTimeMillis() + durationMs
        // Exceptions are swallowed, and text gathered before one is still returned; the loop has
        // no delay, so the 80 ms read timeout paces it.
        runCatching {
            while (System.currentTimeMillis() < deadlineMs && isConnected()) {
                val n = conn.bulkTransfer(inEp, buf, buf.size, 80)
                if (n > 0) sb.append(String(buf, 0, n, Charsets.US_ASCII))
            }
        }
        sb.toString()
    }
}

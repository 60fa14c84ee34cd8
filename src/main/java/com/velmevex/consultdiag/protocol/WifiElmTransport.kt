/*
 * Exchanges ELM327 text commands with a Wi-Fi adapter over a TCP socket. connect() must run first;
 * it stores the socket and its two streams, which sendCommand and readRawStream then share, and
 * disconnect() closes and clears them. sendCommand discards stale bytes, writes the command ended
 * by a carriage return, then reads until a '>' prompt appears or its deadline passes.
 * readRawStream collects whatever arrives during a fixed period. All socket work runs on
 * Dispatchers.IO.
 */
package com.velmevex.consultdiag.protocol

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sends ELM327 AT / OBD commands over a TCP socket (Wi-Fi adapter).
 */
class WifiElmTransport(
    private val host: String,
    private val port: Int
) : ElmTransport {

    override val name: String
        get() = "Wi-Fi: $host:$port"

    /**
     * These stay null until connect succeeds and again after disconnect; while null, sendCommand
     * throws and readRawStream returns an empty string.
     */
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override suspend fun connect() = withContext(Dispatchers.IO) {
        val sock = Socket()
        try {
            sock.connect(InetSocketAddress(host, port), 5_000)
            // Short SO_TIMEOUT so sendCommand() can enforce its own full timeout
            // instead of blocking in read() when no '>' prompt arrives.
            sock.soTimeout = 120
            socket = sock
            input  = sock.getInputStream()
            output = sock.getOutputStream()
        } catch (e: Exception) {
            // Closes the socket that failed to connect before the error is rethrown as
            // IOException.
            try { sock.close() } catch (_: Exception) {}
            throw IOException("Ошибка Wi-Fi подключения к $host:$port (${e.message})", e)
        }
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        try {
            input?.close()
            output?.close()
            socket?.close()
        } catch (_: Exception) {}
        // The fields are cleared even when one of the closes above throws.
        input  = null
        output = null
        socket = null
    }

    override fun isConnected(): Boolean =
        socket?.isConnected == true && socket?.isClosed == false

    override suspend fun sendCommand(command: String, timeoutMs: Long): String =
        withContext(Dispatchers.IO) {
            val out = output ?: throw IOException("Wi-Fi сокет не открыт")
            val inp = input  ?: throw IOException("Wi-Fi поток чтения закрыт")

            // Flush any leftover bytes from previous responses.
            while (inp.available() > 0) inp.read()

            out.write("${command.trim()}\r".toByteArray(Charsets.US_ASCII))
            out.flush()

            val result   = StringBuilder()
            // For example, timeoutMs 2000 puts the deadline 2,000,000,000 ns ahead.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            val buf      = ByteArray(256)

            while (System.nanoTime() < deadline) {
                // Check the socket state explicitly to detect mid-session disconnects.
                if (!isConnected()) throw IOException("Wi-Fi соединение ELM327 потеряно")
                // A read that hits the 120 ms socket timeout counts as zero bytes, so the deadline
                // is rechecked. If no prompt arrives in time, the partial text (possibly empty) is
                // returned instead of throwing.
                val n = try { inp.read(buf) } catch (_: SocketTimeoutException) { 0 }
                if (n < 0) throw IOException("Wi-Fi адаптер закрыл соединение")
                if (n > 0) {
                    result.append(String(buf, 0, n, Charsets.US_ASCII))
                    // Text after the prompt in the same chunk stays in the result.
                    if (result.contains('>')) break
                }
            }
            result.toString()
        }

    override suspend fun readRawStream(durationMs: Long): String =
        withContext(Dispatchers.IO) {
            val inp    = input ?: return@withContext ""
            val result = StringBuilder()
            val buf    = ByteArray(512)
            val end    = System.nanoTime() + durationMs * 1_000_000L
            try {
                while (System.nanoTime() < end) {
                    val avail = inp.available()
                    when {
                        avail > 0 -> {
                            // Only bytes already available are read, so read does not block; when
                            // nothing is waiting, delay(15) suspends the coroutine.
                            val n = inp.read(buf, 0, minOf(avail, buf.size))
                            if (n > 0) result.append(String(buf, 0, n, Charsets.US_ASCII))
                        }
                        else -> delay(15)
                    }
                }
            } catch (_: Throwable) {}
            result.toString()
        }
}

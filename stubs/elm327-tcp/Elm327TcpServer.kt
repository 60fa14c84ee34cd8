/*
 * STAND-IN, NOT PART OF THE APP: a pretend Wi-Fi ELM327 adapter with a car behind it, for tests and
 * bench runs.
 *
 * The real Wi-Fi ELM327 adapter and the car are devices. This program plays both on a TCP port of
 * 127.0.0.1, so that the app's own WifiElmTransport talks to it exactly as it talks to a real
 * adapter. Each client connection gets its own DemoSimulatorTransport (the project's demo model of
 * the adapter and the car): the simulator is connected, then every command line the client sends
 * (ended by CR; LF is ignored, empty lines are skipped) goes to sendCommand(line), and the answer is
 * written back as it is. The simulator's answers already end with the ELM327 prompt ">", which is
 * what WifiElmTransport reads up to; like the simulator, the stand-in does not echo commands.
 *
 * ATMA (monitor all): the simulator's answer to the command is written first, then the frames of
 * the simulator's readRawStream are streamed until the client sends anything; that next line is
 * answered as usual (a real ELM327 also stops monitoring on any character).
 *
 * Start: mvn -q -o test-compile exec:java -Dexec.mainClass=com.velmevex.consultdiag.stubs.elm327.Elm327TcpServerKt
 *        -Dexec.classpathScope=test -Dexec.args=35000
 */
package com.velmevex.consultdiag.stubs.elm327

import com.velmevex.consultdiag.protocol.DemoSimulatorTransport
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
    if (port == null) {
        System.err.println("usage: Elm327TcpServerKt PORT")
        exitProcess(2)
    }
    val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    println("ELM327 stand-in: 127.0.0.1:$port")
    while (true) {
        val client = server.accept()
        thread(name = "elm327-${client.port}", isDaemon = true) { serveClient(client) }
    }
}

private fun serveClient(client: Socket) {
    println("client ${client.remoteSocketAddress} connected")
    val sim = DemoSimulatorTransport()
    try {
        client.use { sock ->
            val input = sock.getInputStream()
            val output = sock.getOutputStream()
            runBlocking { sim.connect() }
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0) break
                when (val c = b.toChar()) {
                    '\r' -> {
                        val command = line.toString().trim()
                        line.setLength(0)
                        if (command.isEmpty()) continue
                        val answer = runBlocking { sim.sendCommand(command) }
                        output.write(answer.toByteArray(Charsets.US_ASCII))
                        output.flush()
                        if (command.uppercase(Locale.US).replace(" ", "") == "ATMA") monitor(sim, input, output)
                    }
                    '\n' -> {}
                    else -> line.append(c)
                }
            }
        }
    } catch (_: IOException) {
    } finally {
        runBlocking { sim.disconnect() }
    }
    println("client ${client.remoteSocketAddress} gone")
}

/** Streams the simulator's ATMA frames until the client sends something. */
private fun monitor(sim: DemoSimulatorTransport, input: InputStream, output: OutputStream) {
    while (input.available() == 0) {
        val frames = runBlocking { sim.readRawStream(240) }
        output.write(frames.toByteArray(Charsets.US_ASCII))
        output.flush()
    }
}

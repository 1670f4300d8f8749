package dev.vela.client

import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Detour's walk over its roads, as VelaController calls it; only 127.0.0.1 is ever dialled. */
class DetourTest {

    private val httpd: HttpServer = HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0).apply {
        createContext("/") { x ->
            if (x.remoteAddress.port in line.ports) carried.incrementAndGet()
            x.sendResponseHeaders(200, 2); x.responseBody.use { it.write("ok".toByteArray()) }
        }
        start()
    }
    private val webPort = httpd.address.port
    private val line = Line(webPort)
    private val dead = Dead()
    /** Requests that reached the web server through the line. */
    private val carried = AtomicInteger()

    @After fun close() {
        Detour.forgetRoads()
        httpd.stop(0); line.socket.close(); dead.socket.close()
    }

    @Test
    fun aDirectRoadThatAnswersIsUsedAndTheLineIsNeverAsked() {
        val reply = Detour.request("http://127.0.0.1:$webPort/", "GET", port = line.port)
        assertEquals(200 to "ok", reply.code to String(reply.body))
        assertEquals(0, carried.get())
    }

    @Test
    fun anUnsentDirectFailureGoesThroughTheLineWhichTheHostThenTakesFirst() {
        // An unlisted name fails its lookup: nothing was sent, so the line carries it, by name.
        assertEquals(200, Detour.request("http://unlisted.invalid:$webPort/", port = line.port).code)
        assertEquals(1, carried.get())

        // A GET that the direct road drops unanswered is tried on the line too; the host is then
        // remembered, so its next request goes through the line without dialling direct.
        assertEquals(200, Detour.request(dead.url, service = { line.port }).code)
        val dialled = dead.accepted.get()
        assertEquals(200, Detour.request(dead.url, service = { line.port }).code)
        assertEquals(dialled to 3, dead.accepted.get() to carried.get())
    }

    @Test
    fun withNoLineTheDirectFailureIsThrown() {
        val url = "http://unlisted.invalid:$webPort/"
        assertThrows(UnknownHostException::class.java) { Detour.request(url) }
        assertThrows(UnknownHostException::class.java) { Detour.request(url, service = { error("no service") }) }
        assertThrows(UnknownHostException::class.java) { Detour.request(url, service = { 0 }) }
        assertEquals(0, carried.get())
    }

    @Test
    fun aPostThatFailsOnceConnectedIsNotRepeatedOnTheLine() {
        assertThrows(IOException::class.java) {
            Detour.request(dead.url, "POST", mapOf("Content-Type" to "application/json"), "{}".toByteArray(), line.port)
        }
        assertEquals(0, carried.get())
    }

    /** Accepts, reads the request's head and hangs up without a reply. */
    private class Dead {
        val socket = ServerSocket(0, 50, LOOPBACK)
        val url = "http://127.0.0.1:${socket.localPort}/"
        val accepted = AtomicInteger()

        init {
            socket.serve { s ->
                accepted.incrementAndGet()
                s.use { val head = s.getInputStream().bufferedReader(); while (!head.readLine().isNullOrEmpty()) Unit }
            }
        }
    }

    /**
     * A SOCKS5 line without auth: CONNECT by IPv4 or by name, every target mapped to the web server.
     * It keeps the local ports of what it dialled, by which the web server tells what it carried.
     */
    private class Line(val webPort: Int) {
        val socket = ServerSocket(0, 50, LOOPBACK)
        val port = socket.localPort
        val ports: MutableSet<Int> = ConcurrentHashMap.newKeySet()

        init {
            socket.serve(::carry)
        }

        private fun carry(client: Socket) = client.use {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            check(input.readUnsignedByte() == 5)
            input.skipNBytes(input.readUnsignedByte().toLong())
            output.write(byteArrayOf(5, 0))
            check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 1)
            input.readUnsignedByte()
            when (input.readUnsignedByte()) {
                1 -> input.skipNBytes(4)
                3 -> input.skipNBytes(input.readUnsignedByte().toLong())
                else -> error("address type")
            }
            input.readUnsignedShort()
            Socket(LOOPBACK, webPort).use { target ->
                ports += target.localPort
                output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
                thread(isDaemon = true) { pipe(target.getInputStream(), output) }
                pipe(input, target.getOutputStream())
            }
        }

        private fun pipe(from: InputStream, to: OutputStream) {
            runCatching { from.copyTo(to); to.flush() }
        }
    }

    companion object {
        private val LOOPBACK = InetAddress.getByName("127.0.0.1")

        /** Hands each accepted connection to [each] on its own thread until the socket closes. */
        private fun ServerSocket.serve(each: (Socket) -> Unit) = thread(isDaemon = true) {
            while (!isClosed) {
                val s = runCatching { accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { each(s) } }
            }
        }
    }
}

package dev.vela.client

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP requests that fall back to a local SOCKS line when the direct road
 * fails.
 *
 * Each request opens a new `HttpURLConnection`, so nothing stays open between
 * requests.
 *
 * A request is only tried again on another road when it cannot have been
 * read: a failure before the connection is up is [Unsent]. Once connected, a
 * failed non-GET request is never repeated, since the server may have read it
 * even though the reply was lost.
 *
 * The walk is: the line, if it was needed for this host recently; then
 * direct; then, only if direct failed unsent, the line, which is then
 * remembered for the host for a while.
 */
object Detour {

    /** How long a host keeps going through the line first after a request
     *  only got through that way. */
    private const val CLOSED_FOR_MS = 90_000L

    /** Host to the time until which it goes through the line first. */
    private val closedUntil = ConcurrentHashMap<String, Long>()

    /** Forgets every remembered host. */
    internal fun forgetRoads() = closedUntil.clear()

    class Reply(val code: Int, val body: ByteArray)

    /**
     * The line's port is [port] when positive, otherwise it is asked from
     * [service], and only when a road needs it.
     *
     * @throws IOException when no road gets the request through; the direct
     *   failure is the one reported.
     */
    fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        port: Int = 0,
        service: (() -> Int)? = null,
        connectMs: Int = 8000,
        readMs: Int = 8000,
    ): Reply {
        // The key is the authority, so the same host on another port is remembered separately. A
        // URL without an authority uses the empty key.
        val host = URL(url).authority.orEmpty()

        // A host that recently needed the line goes through it first.
        val cached = closedUntil[host]
        // This is set only when the line was really tried first, so a failing line is never tried
        // twice in one request.
        var alreadyTried = false
        if (cached != null) {
            if (System.currentTimeMillis() < cached) {
                val linePort = linePort(port, service)
                if (linePort > 0) {
                    alreadyTried = true
                    try { return once(url, method, headers, body, socks(linePort), connectMs, readMs) }
                    // Nothing was sent through the line, so direct may still try.
                    catch (e: Unsent) { }
                }
            }
            // The entry is dropped when it has expired, when the line failed unsent, or when there
            // is no port. Until the host needs the line again, it goes direct first.
            closedUntil.remove(host)
        }

        // A sent non-GET failure is not Unsent, so it leaves the call here and is never repeated
        // through the line.
        val miss = try {
            return once(url, method, headers, body, null, connectMs, readMs)
        } catch (e: Unsent) {
            e.cause as IOException
        }

        // The line was already tried, or there is none: report the direct failure.
        if (alreadyTried) throw miss
        val linePort = linePort(port, service)
        if (linePort <= 0) throw miss

        return try {
            val reply = once(url, method, headers, body, socks(linePort), connectMs, readMs)
            // Keep the map small.
            if (closedUntil.size >= 64) closedUntil.clear()
            closedUntil[host] = System.currentTimeMillis() + CLOSED_FOR_MS
            reply
        } catch (e: IOException) {
            throw miss                                    // the direct failure is reported
        }
    }

    /** A GET always through the SOCKS line on [port]. */
    fun through(
        url: String, port: Int,
        headers: Map<String, String> = emptyMap(), connectMs: Int = 8000, readMs: Int = 8000,
    ): Reply = try {
        once(url, "GET", headers, null, socks(port), connectMs, readMs)
    } catch (e: Unsent) {
        // Callers get the underlying IOException, never Unsent.
        throw e.cause as IOException
    }

    private fun socks(port: Int) =
        Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))

    /** A failure after which the request is safe to try again on another road. */
    private class Unsent(cause: IOException) : IOException(cause)

    /** The known port first, then the service's; a failing service counts as none. */
    private fun linePort(knownPort: Int, service: (() -> Int)?): Int {
        if (knownPort > 0) return knownPort
        return service?.let { runCatching { it() }.getOrNull() } ?: 0
    }

    private fun once(
        rawUrl: String,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        proxy: Proxy?,
        connectMs: Int,
        readMs: Int,
    ): Reply {
        val conn = (if (proxy == null) URL(rawUrl).openConnection()
                    else URL(rawUrl).openConnection(proxy)) as HttpURLConnection
        var sent = false               // set once the connection is up
        try {
            conn.requestMethod = method
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            conn.useCaches = false
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                // With the length known up front, the body is streamed with a Content-Length
                // header instead of being buffered.
                conn.setFixedLengthStreamingMode(body.size)
            }
            conn.connect()
            // Failures up to and including connect(), such as a lookup, a refusal or a connect
            // timeout, stay retryable. Writing the body and reading the reply come after this
            // point.
            sent = true
            if (body != null) conn.outputStream.use { it.write(body) }

            val code = conn.responseCode
            // The error stream can be null, and the reply body is then empty.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            return Reply(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } catch (e: IOException) {
            if (e is Unsent) throw e
            // A non-GET request that may have reached the server is not repeated.
            if (sent && method != "GET") throw e
            throw Unsent(e)
        } finally {
            conn.disconnect()
        }
    }
}

/*
 * Checks Http.request against local servers: decoding a body by its charset, reading error bodies,
 * and asking for and unpacking gzip. `get` runs each request to completion with the text body
 * handler, and every server is closed or stopped when its test ends.
 */
package org.telegram.messenger.utils

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.LocalServer

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private fun get(url: String, headers: Map<String, String> = emptyMap()) =
        runBlocking { Http.request(url, Http.Body.Handler, headers = headers) }

    @Test
    fun bodiesAreReadInTheirCharsetErrorsIncluded() {
        LocalServer().use { server ->
            server.serve("/utf", "text/plain; charset=utf-8") { "é".toByteArray() }
            server.serve("/json", "application/json") { "é".toByteArray() }
            server.serve("/latin", "text/plain") { "é".toByteArray(Charsets.ISO_8859_1) }
            server.serve("/odd", "application/json; charset=nope") { "é".toByteArray() }
            server.serve("/gone", "text/plain", 404) { "gone".toByteArray() }
            // The handler receives the content type, and `type` drops the parameters, giving
            // "text/plain" from "text/plain; charset=utf-8".
            assertEquals("text/plain", runBlocking { Http.request(server.url("/utf"), { it.type }) }.data)
            // UTF-8 bytes decode to é when the charset is given, under JSON with no charset, and
            // under the unknown charset "nope". A single ISO-8859-1 byte under plain "text/plain"
            // decodes to é too.
            assertEquals(listOf("é", "é", "é", "é"), listOf("/utf", "/json", "/latin", "/odd").map { "${get(server.url(it)).data}" })
            // A 404 still returns its code and body, with isSuccess false.
            val gone = get(server.url("/gone"))
            assertEquals(404, gone.code)
            assertFalse(gone.isSuccess)
            assertEquals("gone", "${gone.data}")
        }
    }

    @Test
    fun gzipIsAskedForAndDecoded() {
        // LocalServer sets no Content-Encoding, so this server answers gzip when asked for it.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        try {
            server.createContext("/") { exchange ->
                val asked = exchange.requestHeaders["Accept-Encoding"].orEmpty()
                // Only a request whose Accept-Encoding is exactly "gzip" gets a gzip body. Any
                // other request gets back the header values it sent.
                val body = if (asked == listOf("gzip")) {
                    exchange.responseHeaders.add("Content-Encoding", "gzip")
                    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("zipped".toByteArray()) } }.toByteArray()
                } else "plain $asked".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            val url = "http://127.0.0.1:${server.address.port}/"
            // By default the request asks for gzip and returns the unpacked text.
            assertEquals("zipped", "${get(url).data}")
            // The lower-case header replaces the default, so the server sees only [identity].
            assertEquals("plain [identity]", "${get(url, mapOf("accept-encoding" to "identity")).data}")
        } finally {
            // Zero means stop at once, without waiting for exchanges to finish.
            server.stop(0)
        }
    }
}

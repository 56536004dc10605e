/*
 * Performs HTTP requests from coroutines on the IO dispatcher and passes the response body to a
 * handler supplied by the caller. request configures and opens the connection and writes any
 * request body. handleResponse then splits Content-Type into a type and a charset, picks the error
 * or normal stream, undoes gzip, and wraps the stream so that reads stop once the coroutine is
 * cancelled. The handler must finish reading before it returns, because request disconnects right
 * afterwards. Body and its Handler are a ready-made handler that buffers the whole body and
 * decodes it to text in toString.
 */
package org.telegram.messenger.utils

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object Http {

    /**
     * Builds the handler's input from the response headers and stream, then packs the handler's
     * return value with the status line and date into a Response.
     */
    private fun handleResponse(
        connection: HttpURLConnection,
        scope: CoroutineScope,
        handler: Response.Handler,
    ): Response {
        // Get content type and detect charset.
        var type: String? = null
        // This default only survives when there is no Content-Type header at all; a header without
        // parameters resets the charset to null below.
        var charset: Charset? = Charsets.ISO_8859_1
        connection.getHeaderField("Content-Type")?.let {
            val separator = it.indexOf(';')
            if (separator >= 0) type = it.substring(0, separator)
            else type = it
            // For example, "text/html; charset=UTF-8" gives type "text/html" and charset UTF-8. An
            // unknown charset name, or a first parameter that is not charset, yields null instead
            // of throwing.
            if (separator >= 0) charset = it.substring(separator + 1).trim()
                .takeIf { part -> part.startsWith("charset=") }
                ?.let { part -> runCatching { Charset.forName(part.substring(8)) }.getOrNull() }
            else charset = null
        }
        // errorStream is non-null for error statuses, so the body of a 404 or 500 still reaches
        // the handler; otherwise the normal input stream is read. The stream is closed once the
        // handler returns.
        val data = (connection.errorStream ?: connection.inputStream).use { stream ->
            handler.handleResponse(
                Response.Handler.Data(
                    type,
                    charset,
                    InputWrapper(
                        when (connection.getHeaderField("Content-Encoding")?.lowercase()) {
                            "gzip" -> GZIPInputStream(stream)
                            else -> stream
                        },
                        scope
                    ),
                ),
            )
        }
        return Response(
            connection.url.toString(),
            connection.responseCode,
            connection.responseMessage,
            connection.date,
            data,
        )
    }

    /**
     * Blocks an IO thread for the whole exchange. Timeouts are in milliseconds, and output, when
     * given, is sent as the request body.
     */
    suspend fun request(
        url: String,
        handler: Response.Handler,
        method: String = "GET",
        output: ByteArray? = null,
        connectTimeout: Int = 10 * 1000,
        readTimeout: Int = 10 * 1000,
        headers: Map<String, String> = emptyMap(),
    ): Response {
        return withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.requestMethod = method
            connection.connectTimeout = connectTimeout
            connection.readTimeout = readTimeout
            headers.forEach { (key, value) -> connection.addRequestProperty(key, value) }
            // gzip is only requested when the caller set no Accept-Encoding of their own, in any
            // letter case; a gzip reply is then decompressed in handleResponse.
            if (headers.none { (key) -> key.equals("Accept-Encoding", true) })
                connection.addRequestProperty("Accept-Encoding", "gzip")
            connection.doOutput = output != null
            connection.connect()
            try {
                output?.let { connection.outputStream.use { it.write(output) } }
                // Stops before the response is read if the coroutine was cancelled while the body
                // was being written.
                ensureActive()
                handleResponse(connection, this, handler)
            } finally {
                // Runs even when the handler throws, so any stream the handler kept past its
                // return becomes unusable.
                connection.disconnect()
            }
        }
    }

    class Response(
        val url: String,
        val code: Int,
        val reason: String,
        val date: Long,
        val data: Any?,
    ) {
        /**
         * Any 2xx status counts: 204 / 100 = 2 gives true, while 301 gives 3 and false.
         */
        val isSuccess: Boolean
            get() = (code / 100) == 2

        fun interface Handler {
            /**
             * Called when [data] stream becomes available. Gzip content encoding is already
             * decoded from the stream. This method should immediately open a stream and start
             * reading data from it to prevent buffer blocking after method returns.
             *
             * @param type Data type of response body (not including charset) (optional).
             * @param charset Charset of response body (if applicable) (optional).
             * @param stream Input stream from which data can be read.
             */
            class Data(
                val type: String?,
                val charset: Charset?,
                val stream: InputStream,
            )

            fun handleResponse(data: Data): Any?
        }
    }

    class Body(
        private val type: String?,
        private val charset: Charset?,
        private val buffer: ByteArrayOutputStream,
    ) {
        /**
         * An explicit charset wins. Without one, JSON is decoded as UTF-8 and everything else as
         * ISO-8859-1.
         */
        override fun toString() = StringSink(
            if (charset != null) charset
            else if (type == "application/json") Charsets.UTF_8
            else Charsets.ISO_8859_1
        ).getString(buffer)

        object Handler : Response.Handler {
            // Copies the entire body into memory before returning, as the stream is closed
            // afterwards.
            override fun handleResponse(data: Response.Handler.Data) =
                Body(
                    data.type,
                    data.charset,
                    ByteArrayOutputStream().also {
                        // Read in foreground to block connection close until response body is
                        // captured.
                        data.stream.use { stream -> stream.copyTo(it) }
                    }
                )
        }
    }

    /**
     * Delegates every call to the wrapped stream, but first calls ensureActive, which throws
     * CancellationException once the scope is cancelled, so a long read loop aborts between
     * chunks.
     */
    private class InputWrapper(
        private val stream: InputStream,
        private val scope: CoroutineScope,
    ) : InputStream() {
        override fun available(): Int {
            scope.ensureActive()
            return stream.available()
        }

        override fun read(): Int {
            scope.ensureActive()
            return stream.read()
        }

        override fun read(b: ByteArray): Int {
            scope.ensureActive()
            return stream.read(b)
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            scope.ensureActive()
            return stream.read(b, off, len)
        }

        override fun skip(n: Long): Long {
            scope.ensureActive()
            return stream.skip(n)
        }

        /**
         * Closes the wrapped stream, and with it the gzip decoder and connection stream beneath.
         */
        override fun close() = stream.close()
    }
}

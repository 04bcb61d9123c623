package app.net

import java.io.Closeable
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * A fetched body: its stream, its length (-1 when unknown) and its type without parameters (null
 * when none). Closing it closes the connection.
 */
class CachedResponse(
    @JvmField val stream: InputStream,
    @JvmField val contentLength: Long,
    @JvmField val mime: String?,
    private val connection: HttpURLConnection,
) : Closeable {
    override fun close() {
        try {
            stream.close()
        } finally {
            connection.disconnect()
        }
    }
}

package support

import android.webkit.CookieManager
import app.bridge.StorageException
import app.net.CachedResponse
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** The app's one download, used by imports, fetches, the gallery saver and the updater. */
open class FileOps {
    companion object {
        /**
         * GETs [url] and hands back its body as a stream. A reply other than 200 fails with
         * IOException; a body past [maxBytes], announced or read, fails with StorageException
         * TOO_LARGE. [withCookies] sends the WebView's cookies for the URL, as the page's own
         * requests would.
         */
        @JvmStatic
        fun copyToCache(url: String, maxBytes: Long, withCookies: Boolean, userAgent: String?): CachedResponse {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                if (!userAgent.isNullOrBlank()) connection.setRequestProperty("User-Agent", userAgent)
                if (withCookies) {
                    CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
                }
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) throw IOException("http $code")
                val length = connection.contentLengthLong
                if (length > maxBytes) throw tooLarge()
                val mime = connection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                return CachedResponse(LimitedStream(connection.inputStream, maxBytes), length, mime?.ifEmpty { null }, connection)
            } catch (e: Exception) {
                connection.disconnect()
                throw e
            }
        }

        private fun tooLarge() = StorageException("TOO_LARGE", "body exceeds the size limit")
    }

    /** Fails as soon as more than maxBytes have been read. */
    private class LimitedStream(input: InputStream, private val maxBytes: Long) : FilterInputStream(input) {
        private var count = 0L

        override fun read(): Int = super.read().also { if (it >= 0) count(1) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count(it.toLong()) }

        private fun count(n: Long) {
            count += n
            if (count > maxBytes) throw tooLarge()
        }
    }
}

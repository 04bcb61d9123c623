/*
 * Requests the latest release description as JSON with a GET and builds a VersionInfo from it. Any
 * response it will not accept raises an IOException: a non-200 status, ok not true, a missing data
 * object, an APK URL that UrlPolicy.isSameOrigin rejects, or a version code that is missing or not
 * positive. Optional text fields default to trimmed empty strings. The connection is disconnected
 * on every exit.
 */
package app.update

import app.webview.UrlPolicy
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class VersionFetcher(private val updater: UpdateManager) {
    @Throws(Exception::class)
    fun fetch(): VersionInfo {
        val conn = URL("https://updates.example/api/app/version").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // A redirect is not followed, so a 3xx response fails the status check below instead
            // of being fetched from another location.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "ExampleApp/1.0.0")

            val responseCode = conn.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("http $responseCode")
            }
            // Reads the whole body as UTF-8 before parsing.
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val root = JSONObject(body)
            if (!root.optBoolean("ok", false)) {
                throw IOException("version api returned ok=false")
            }
            val data = root.optJSONObject("data") ?: throw IOException("missing data")
            val apkUrl = data.optString("apkUrl", "").trim()
            if (!UrlPolicy.isSameOrigin(apkUrl)) {
                throw IOException("apk url not allowed")
            }
            val latestVersionCode = data.optInt("latestVersionCode", 0)
            if (latestVersionCode <= 0) throw IOException("invalid latestVersionCode")
            // VersionInfo is Java, whose constructor takes no named arguments: the order is its own.
            return VersionInfo(
                latestVersionCode,
                data.optString("latestVersionName", "").trim()
                    .ifEmpty { latestVersionCode.toString() },
                data.optInt("minSupportedVersionCode", 0),
                apkUrl,
                data.optString("sha256", "").trim(),
                data.optString("notes", "").trim(),
                data.optString("publishedAt", "").trim(),
            )
        } finally {
            conn.disconnect()
        }
    }
}

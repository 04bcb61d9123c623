package art.chugao.app

import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import app.bridge.SafeFileResolver
import app.bridge.StorageException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import support.FileOps

class BridgeTest : AppTest() {
    /**
     * One Page for the whole test, so a reply's id is unique only because call builds it from the
     * current message count.
     */
    private val page = Page()
    private fun args(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }
    private fun MainActivity.call(command: String, vararg args: Pair<String, Any?>) = call(this, page, command, args(*args))
    private fun JSONObject.result() = getJSONObject("result")
    private fun JSONObject.code() = getJSONObject("error").getString("code")

    @Test
    fun storageSetsReadsListsAndDeletesValues() {
        val activity = launch().get()
        // "héllo" is 6 bytes in UTF-8, because é takes two bytes.
        assertEquals(6, activity.call("setValue", "key" to "note.1", "value" to "héllo").result().getInt("bytes"))
        activity.call("setValue", "key" to "other", "value" to "x")
        assertEquals("héllo", activity.call("getValue", "key" to "note.1").result().getString("value"))
        val items = activity.call("listKeys", "prefix" to "note.").result().getJSONArray("items")
        assertEquals(1 to "note.1", items.length() to items.getJSONObject(0).getString("key"))
        val usage = activity.call("getStorageUsage").result()
        // 7 is the 6 bytes of note.1 plus the 1 byte of other, against the 1073741824-byte limit.
        assertEquals(7L to 1073741824L, usage.getLong("bytes") to usage.getLong("limitBytes"))
        assertTrue(activity.call("deleteValue", "key" to "note.1").result().getBoolean("deleted"))
        // A deleted key still answers, with a null value rather than an error.
        assertTrue(activity.call("getValue", "key" to "note.1").result().isNull("value"))
        assertEquals("FORBIDDEN", activity.call("setValue", "key" to "../x", "value" to "v").code())
        assertEquals("BAD_REQUEST", activity.call("setValue", "key" to "k").code())
        // 2,700,000 × 2 bytes gives 5,400,000 UTF-8 bytes, which the test expects to be refused.
        assertEquals("TOO_LARGE", activity.call("setValue", "key" to "k", "value" to "é".repeat(2_700_000)).code())
        assertEquals("BAD_REQUEST", activity.call("nope").code())
    }

    @Test
    fun filesAreImportedServedListedStreamedAndRemoved() {
        val activity = launch().get()
        serve("img/a.png", byteArrayOf(9, 8, 7))
        val saved = activity.call("importFile", "url" to "https://app.example/img/a.png", "key" to "pic.png").result()
        assertEquals("/__local/files/pic.png", saved.getString("localUrl"))
        assertEquals(3 to "image/png", saved.getInt("bytes") to saved.getString("mime"))
        // The WebView client serves the imported file under its local URL, with the stored type.
        val served = shadowOf(activity.webView!!).webViewClient
            .shouldInterceptRequest(activity.webView, request("https://app.example/__local/files/pic.png"))!!
        assertEquals("image/png", served.mimeType)
        assertEquals("pic.png", activity.call("listKeys").result().getJSONArray("items").getJSONObject(0).getString("key"))
        // The query is cut, so "?v=2" still names pic.png and takes the local branch.
        assertEquals(listOf<Byte>(9, 8, 7), fetch(activity, "/__local/files/pic.png?v=2").toList())
        serve("data/t.txt", "text".toByteArray())
        // A same-origin URL without the local path is fetched remotely and streamed the same way.
        assertEquals("text", String(fetch(activity, "https://app.example/data/t.txt")))
        assertEquals("FORBIDDEN", activity.call("fetch", "url" to "https://other.example/data/t.txt", "requestId" to "r").code())
        assertEquals("FORBIDDEN", activity.call("importFile", "url" to "https://other.example/img/a.png", "key" to "k").code())
        // removeValue also deletes imports, which empties the listing.
        assertTrue(activity.call("removeValue", "key" to "pic.png").result().getBoolean("deleted"))
        assertEquals(0, activity.call("listKeys").result().getJSONArray("items").length())
    }

    /** Fetches through the bridge and puts the streamed body together from its messages. */
    private fun fetch(activity: MainActivity, url: String): ByteArray {
        // Tagging by message count keeps the parts of this fetch apart from those of earlier
        // fetches on the shared page.
        val requestId = "req-${page.messages.size}"
        assertTrue(activity.call("fetch", "url" to url, "requestId" to requestId).getBoolean("result"))
        val parts = page.messages.filter { it.optString("requestId") == requestId }
        // Parts arrive in order: start first, end last, with any chunks between them.
        assertEquals(listOf("start", "end"), listOf(parts.first(), parts.last()).map { it.getString("type") })
        return parts.filter { it.getString("type") == "chunk" }
            .map { Base64.decode(it.getString("data"), Base64.DEFAULT) }.fold(ByteArray(0)) { a, b -> a + b }
    }

    @Test
    fun openUrlOpensHttpsInACustomTabAndSaveImageSavesOnlyImages() {
        val activity = launch().get()
        assertTrue(activity.call("openUrl", "url" to "https://other.example/x").result().getBoolean("opened"))
        assertEquals("https://other.example/x", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("FORBIDDEN", activity.call("openUrl", "url" to "http://other.example/x").code())
        serve("img/b.png", byteArrayOf(1, 2, 3))
        val gallery = ByteArrayOutputStream()
        // Insert id 1 makes the gallery row's URI match the registered stream, so the written
        // bytes land in the buffer.
        shadowOf(activity.contentResolver).setNextDatabaseIdForInserts(1)
        shadowOf(activity.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery)
        // "b" has no extension, so ".png" comes from the mime "image/png", giving b.png.
        assertTrue(activity.call("saveImage", "url" to "https://app.example/img/b.png", "filename" to "b").result().getBoolean("saved"))
        assertEquals(listOf<Byte>(1, 2, 3), gallery.toByteArray().toList())
        val inserted = shadowOf(activity.contentResolver).getInsertStatements().single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserted.uri)
        assertEquals("b.png", inserted.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        serve("data/n.txt", "not an image".toByteArray())
        // text/plain is not an image type, so nothing is saved, the toast is shown and the page
        // gets INTERNAL.
        assertEquals("INTERNAL", activity.call("saveImage", "url" to "https://app.example/data/n.txt").code())
        assertEquals(activity.getString(R.string.ad_cache_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pauseAndResumeReachThePageUntilDetach() {
        val controller = launch()
        // Events go to the channel of the page's last message, so one call is needed first.
        controller.get().call("getStorageUsage")
        controller.pause().resume()
        idle()
        assertEquals(listOf("app.pause", "app.resume"), page.messages.mapNotNull { it.optString("event").ifEmpty { null } })
        val before = page.messages.size
        controller.recreate()
        idle()
        // After recreate only app.pause reaches the page and no app.resume follows.
        assertEquals(listOf("app.pause"), page.messages.drop(before).map { it.optString("event") })
    }

    @Test
    fun keyRuleRefusesPathsDotsAndLongKeys() {
        val base = File("/tmp/keys")
        assertNotNull(SafeFileResolver.resolveKeyFile(base, "a-b_c.1"))
        // 120 characters is the longest key accepted; 121 is refused.
        assertNotNull(SafeFileResolver.resolveKeyFile(base, "k".repeat(120)))
        // Each refused key is also the assertion's message.
        listOf("k".repeat(121), ".hidden", "..", "a/b", "a b", "").forEach { assertNull(it, SafeFileResolver.resolveKeyFile(base, it)) }
    }

    @Test
    fun quotaCountsOnlyGrowth() {
        val activity = launch().get()
        activity.call("setValue", "key" to "big", "value" to "0123456789")
        // 10 stored bytes plus limit − 10 bytes of filler put the store at exactly 1073741824.
        RandomAccessFile(File(activity.filesDir, "local-files/fill").apply { parentFile!!.mkdirs() }, "rw")
            .use { it.setLength(1073741824L - 10) }
        // A new 1-byte key would grow the store to limit + 1, so it fails.
        assertEquals("TOO_LARGE", activity.call("setValue", "key" to "more", "value" to "x").code())
        // Rewriting big from 10 to 5 bytes has a growth of −5, so it passes even with the store
        // full.
        assertEquals(5, activity.call("setValue", "key" to "big", "value" to "01234").result().getInt("bytes"))
    }

    @Test
    fun listingIsOrderedByKeyAcrossValuesAndFiles() {
        val activity = launch().get()
        File(activity.filesDir, "local-files").mkdirs()
        // b is written straight into local-files, so it shows up among the keys as a file.
        File(activity.filesDir, "local-files/b").writeText("f")
        listOf("c", "a").forEach { activity.call("setValue", "key" to it, "value" to "v") }
        val items = activity.call("listKeys").result().getJSONArray("items")
        // Values a and c and file b come back merged and sorted by key.
        assertEquals(listOf("a", "b", "c"), (0 until items.length()).map { items.getJSONObject(it).getString("key") })
    }

    @Test
    fun downloadsAreCappedAndNeedA200() {
        launch()
        serve("data/ten.bin", ByteArray(10))
        val url = "https://app.example/data/ten.bin"
        // A 10-byte body against a 9-byte cap fails TOO_LARGE.
        assertEquals("TOO_LARGE", assertThrows(StorageException::class.java) { FileOps.copyToCache(url, 9, false, null) }.code)
        // A missing path gets a reply other than 200, which throws IOException.
        assertThrows(IOException::class.java) { FileOps.copyToCache("https://app.example/none", 9, false, null) }
        // Exactly maxBytes passes, since the cap fails only once the count goes past it.
        FileOps.copyToCache(url, 10, false, null).use { assertEquals(10, it.stream.readBytes().size) }
    }
}

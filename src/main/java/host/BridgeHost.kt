package host

import android.app.Activity
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.bridge.LocalStore
import app.bridge.ShowToastAction
import edge.EdgeHelper
import files.sanitizeFileName
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import support.FileOps

/**
 * The launch screen (as EdgeHelper) below Android 12, and, made with the store, the gallery saver
 * that the bridge's saveImage runs.
 */
class BridgeHost(activity: Activity, @Suppress("UNUSED_PARAMETER") kind: Int = 0, private val store: LocalStore? = null) :
    EdgeHelper(activity) {

    /**
     * Fetches the image at [url] and writes it to the device's pictures, if its type is one of the
     * store's image types. Answers whether it was saved; a failure also shows a toast.
     */
    suspend fun save(url: String?, userAgent: String, fileName: String?): Boolean {
        val saved = try {
            FileOps.copyToCache(url.orEmpty(), 31457280L, true, userAgent).use { response ->
                val mime = response.mime
                mime != null && mime in store!!.imageTypes &&
                    write(response.stream, mime, sanitizeFileName(fileName, "." + mime.substringAfter('/')))
            }
        } catch (e: Exception) {
            false
        }
        if (!saved) {
            withContext(Dispatchers.Main) { ShowToastAction(this@BridgeHost, null).invoke(null, null) }
        }
        return saved
    }

    private fun write(input: InputStream, mime: String, name: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val resolver = activity.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            val output = resolver.openOutputStream(uri) ?: return false
            output.use { input.copyTo(it) }
        } else {
            @Suppress("DEPRECATION")
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            pictures.mkdirs()
            File(pictures, name).outputStream().use { input.copyTo(it) }
        }
        return true
    }
}

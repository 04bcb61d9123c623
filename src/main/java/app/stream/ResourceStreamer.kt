package app.stream

import android.util.Base64
import androidx.webkit.JavaScriptReplyProxy
import app.bridge.LocalStore
import art.chugao.app.bridge.NativeBridge
import java.io.InputStream
import org.json.JSONObject

/**
 * Streams a body to the page in messages tagged with the request id: a start message with the
 * type and length, the body in base64 chunks, then an end message.
 */
class ResourceStreamer(
    private val bridge: NativeBridge,
    private val proxy: JavaScriptReplyProxy,
    @JvmField val localFiles: LocalStore,
) {
    private var requestId: String? = null

    fun streamFile(stream: InputStream, mime: String?, requestId: String, length: Long) {
        this.requestId = requestId
        post(JSONObject().put("type", "start").put("mime", mime).put("length", length))
        val buffer = ByteArray(CHUNK_BYTES)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            post(JSONObject().put("type", "chunk").put("data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)))
        }
    }

    fun onStreamFinished() {
        post(JSONObject().put("type", "end"))
    }

    private fun post(message: JSONObject) {
        bridge.post(proxy, message.put("requestId", requestId).toString(), NativeBridge.KIND_RESULT)
    }

    private companion object {
        const val CHUNK_BYTES = 48 * 1024
    }
}

package art.chugao.app.bridge

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.bridge.BridgeTask
import app.bridge.DeleteValueAction
import app.bridge.GetStorageUsage
import app.bridge.GetValueAction
import app.bridge.ImportFileAction
import app.bridge.ListKeysAction
import app.bridge.OpenUrlAction
import app.bridge.RemoveValueAction
import app.bridge.SafeFileResolver
import app.bridge.SetValueAction
import app.bridge.StorageException
import app.bridge.checkUpdate
import app.bridge.deleteValue
import app.bridge.fetchResource
import app.bridge.getValue
import app.bridge.importFile
import app.bridge.listKeys
import app.bridge.openUrl
import app.bridge.removeValue
import app.bridge.runAndReply
import app.bridge.saveImage
import app.bridge.setValue
import app.stream.ResourceStreamer
import app.webview.UrlPolicy
import art.chugao.app.MainActivity
import bridge.BridgeDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The page's bridge. A message is one JSON object {"id", "command", "args"}; its reply carries the
 * id and either {"ok": true, "result"} or {"ok": false, "error": {"code", "message"}}. Replies,
 * streamed results and events reach the page on the main thread, and none after detach().
 */
class NativeBridge(@JvmField val host: BridgeDelegate, private val scope: CoroutineScope) :
    WebViewCompat.WebMessageListener {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var detached = false

    /** The channel of the page's last message, which events go to. */
    private var pageProxy: JavaScriptReplyProxy? = null

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        if (detached) return
        pageProxy = replyProxy
        // Without a JSON object there is no id to answer.
        val request = try {
            JSONObject(message.data.orEmpty())
        } catch (e: JSONException) {
            return
        }
        val args = request.optJSONObject("args") ?: JSONObject()
        scope.launch {
            runAndReply(replyProxy, request.optString("id")) { dispatch(request.optString("command"), args, replyProxy) }
        }
    }

    private suspend fun dispatch(command: String, args: JSONObject, proxy: JavaScriptReplyProxy): Any? = when (command) {
        "checkUpdate" -> checkUpdate(args)
        "openUrl" -> openUrl(args)
        "saveImage" -> saveImage(args)
        "setValue" -> setValue(args)
        "getValue" -> getValue(args)
        "listKeys" -> listKeys(args)
        "removeValue" -> removeValue(args)
        "deleteValue" -> deleteValue(args)
        "importFile" -> importFile(args)
        "getStorageUsage" -> withContext(Dispatchers.IO) { runAction(GetStorageUsage(this@NativeBridge, null)) }
        "fetch" -> {
            val url = requireString(args, "url")
            val requestId = requireString(args, "requestId")
            val activity = host as MainActivity
            val userAgent = activity.webView?.settings?.userAgentString.orEmpty()
            withContext(Dispatchers.IO) {
                ResourceStreamer(this@NativeBridge, proxy, activity.store).fetchResource(url, userAgent, requestId)
            }
        }
        else -> throw StorageException("BAD_REQUEST", "unknown command: $command")
    }

    /** Called on the main thread: the event is delivered there and then, before a detach. */
    fun sendEvent(name: String) {
        pageProxy?.let { BridgeTask(this, it, JSONObject().put("event", name).toString(), KIND_MESSAGE).run() }
    }

    fun detach() {
        detached = true
        pageProxy = null
    }

    fun replyOk(view: JavaScriptReplyProxy, id: String, result: Any?) {
        post(view, JSONObject().put("id", id).put("ok", true).put("result", result ?: JSONObject.NULL).toString(), KIND_REPLY)
    }

    fun replyError(view: JavaScriptReplyProxy, id: String, code: String?, message: String?) {
        val error = JSONObject().put("code", code).put("message", message)
        post(view, JSONObject().put("id", id).put("ok", false).put("error", error).toString(), KIND_REPLY)
    }

    /** Hands the payload to the main thread, where BridgeTask delivers it by kind. */
    fun post(proxy: JavaScriptReplyProxy, payload: String, kind: Int) {
        if (!detached) mainHandler.post(BridgeTask(this, proxy, payload, kind))
    }

    private fun deliver(proxy: JavaScriptReplyProxy, payload: String) {
        if (!detached) proxy.postMessage(payload)
    }

    fun requireString(args: JSONObject, name: String): String {
        val value = if (args.isNull(name)) "" else args.optString(name)
        if (value.isEmpty()) throw StorageException("BAD_REQUEST", "$name is required")
        return value
    }

    fun requireKey(key: String) {
        val store = (host as MainActivity).store
        if (SafeFileResolver.resolveKeyFile(store.valuesDir, key) == null) {
            throw StorageException("FORBIDDEN", "invalid key")
        }
    }

    fun openExternalUrl(url: String): Boolean = runAction(OpenUrlAction(this, url, null)) as Boolean

    fun setValueAction(key: String, value: String): Any = runAction(SetValueAction(this, key, value, null))

    fun getValueAction(key: String): Any = runAction(GetValueAction(this, key, null))

    fun listKeysAction(prefix: String?): Any = runAction(ListKeysAction(this, prefix, null))

    fun removeValueAction(key: String): Any = runAction(RemoveValueAction(this, key, null))

    fun deleteValueAction(key: String): Any = runAction(DeleteValueAction(this, key, null))

    fun importFileAction(url: String, userAgent: String, key: String): Any =
        runAction(ImportFileAction(url, userAgent, this, key, null))

    /** Runs the body of one of the Java actions on the calling thread; each answers a value. */
    private fun runAction(action: functions.Function2): Any = action.invoke(null, null)!!

    companion object {
        @JvmField
        val ALLOWED_ORIGIN = "https://${UrlPolicy.APP_HOST}"

        const val KIND_REPLY = 0
        const val KIND_RESULT = 1
        const val KIND_MESSAGE = 2

        /** A reply to one request. */
        @JvmStatic
        fun deliverReply(bridge: NativeBridge, proxy: JavaScriptReplyProxy, payload: String) = bridge.deliver(proxy, payload)

        /** A part of a streamed result. */
        @JvmStatic
        fun deliverResult(bridge: NativeBridge, proxy: JavaScriptReplyProxy, payload: String) = bridge.deliver(proxy, payload)

        /** An event the app sends on its own. */
        @JvmStatic
        fun deliverMessage(bridge: NativeBridge, proxy: JavaScriptReplyProxy, payload: String) = bridge.deliver(proxy, payload)
    }
}

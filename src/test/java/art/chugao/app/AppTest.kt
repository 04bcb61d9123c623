package art.chugao.app

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import art.chugao.app.bridge.NativeBridge
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.StandInServer

/** What the tests share: MainActivity as the app starts it, the stand-in server, the page's side of the bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun launch(consent: Boolean = true): ActivityController<MainActivity> {
        if (consent) app.getSharedPreferences("chugao_privacy", 0).edit().putInt("consent_version", 1).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while IO work goes on in its threads. */
    fun until(done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page: what the app posts to it, as JSON. */
    class Page : JavaScriptReplyProxy() {
        val messages = mutableListOf<JSONObject>()
        override fun postMessage(message: String) {
            messages += JSONObject(message)
        }
        override fun postMessage(arrayBuffer: ByteArray) = fail("binary message")
    }

    /** Sends one bridge message from the page and waits for its reply. */
    fun call(activity: MainActivity, page: Page, command: String, args: JSONObject = JSONObject()): JSONObject {
        val id = "${page.messages.size}-$command"
        val message = JSONObject().put("id", id).put("command", command).put("args", args)
        HostShadows.listener.onPostMessage(activity.webView!!, WebMessageCompat(message.toString()),
            Uri.parse(NativeBridge.ALLOWED_ORIGIN), true, page)
        var reply: JSONObject? = null
        until { page.messages.firstOrNull { it.optString("id") == id }?.also { reply = it } != null }
        return reply!!
    }

    companion object {
        private val root: File = Files.createTempDirectory("stand-in").toFile()
        private val server by lazy { StandInServer(root, 443).start().apply { trustInThisJvm() } }

        /** Puts a file on the stand-in server, which answers it for any of the app's hosts. */
        fun serve(path: String, body: ByteArray) {
            server
            File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(body)
        }
    }
}

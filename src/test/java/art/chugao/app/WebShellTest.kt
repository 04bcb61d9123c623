/*
 * Tests the WebView shell that MainActivity hosts, from the first-run consent dialog to the page's
 * use of links, popups, errors, back presses, file choosers, downloads and local files. Instead of
 * loading real pages, each test calls the WebViewClient, WebChromeClient or DownloadListener that
 * the activity registered, through the WebView's shadow. It then reads the effect as the shadow's
 * last loaded URL, the next started activity or the views' state. The pure helpers, UrlPolicy and
 * sanitizeFileName, are checked directly at the end.
 */
package art.chugao.app

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.TextView
import app.webview.AppOriginUrl
import app.webview.ExternalAppLink
import app.webview.HostPort
import app.webview.IntentLink
import app.webview.InvalidUrl
import app.webview.UrlPolicy
import app.webview.WebLink
import com.google.android.material.progressindicator.LinearProgressIndicator
import files.sanitizeFileName
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

class WebShellTest : AppTest() {
    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next launch not
     * yet read, or null when there are no more.
     */
    private fun MainActivity.web() = shadowOf(webView!!)
    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun firstRunAsksConsentAndAgreeLoadsTheStartPage() {
        // Without consent the activity creates no WebView and shows only the privacy dialog.
        val activity = launch(consent = false).get()
        assertNull(activity.webView)
        val dialog = dialog()!!
        val text = dialog.findViewById<TextView>(R.id.privacyText)!!
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        // The first clickable span in the privacy text opens the terms page outside the app.
        spans[0].onClick(text)
        assertEquals("https://app.example/legal/terms", activity.started()!!.data.toString())
        dialog.press(BUTTON_POSITIVE)
        assertEquals("https://app.example", activity.web().lastLoadedUrl)
        // A second activity built after agreeing gets a WebView straight away, so the consent is
        // remembered.
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(later.webView)
    }

    @Test
    fun disagreeFinishes() {
        val activity = launch(consent = false).get()
        dialog()!!.press(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun navigationStaysOnTheOriginAndRoutesTheRest() {
        val activity = launch().get()
        val view = activity.webView!!
        val client = activity.web().webViewClient
        // Returning false lets the WebView itself load same-origin pages.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://app.example/next")))
        // Returning true means the app handles the link itself: here an https link to another host
        // is opened by a started activity.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/a")))
        assertEquals("https://other.example/a", activity.started()!!.data.toString())
        // A custom scheme is launched with only the BROWSABLE category, so it can reach only apps
        // that accept links from a browser.
        assertTrue(client.shouldOverrideUrlLoading(view, request("weixin://dl/x")))
        assertEquals(Intent.CATEGORY_BROWSABLE, activity.started()!!.categories.single())
        client.shouldOverrideUrlLoading(view, request("intent://scan#Intent;scheme=alipays;package=x.y;end"))
        assertEquals("alipays://scan", activity.started()!!.dataString)
        val fallback = "intent://a#Intent;scheme=nope;S.browser_fallback_url=https%3A%2F%2Fother.example%2Ff;end"
        client.shouldOverrideUrlLoading(view, request(fallback))
        // For this link the started intent carries the percent-decoded browser_fallback_url.
        assertEquals("https://other.example/f", activity.started()!!.dataString)
        val own = "intent://open#Intent;scheme=nosuchapp;S.browser_fallback_url=https%3A%2F%2Fapp.example%2Fhelp;end"
        // When the fallback is on the app's own origin, it loads inside the WebView instead of
        // launching anything.
        assertEquals(true to "https://app.example/help", client.shouldOverrideUrlLoading(view, request(own)) to activity.web().lastLoadedUrl)
        // Plain http and other schemes on the same host are blocked, and no activity is started
        // for them.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://app.example/")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("ftp://app.example/")))
        assertNull(activity.started())
    }

    @Test
    fun popupWithGestureIsRoutedLikeALink() {
        val activity = launch().get()
        val view = activity.webView!!
        val chrome = activity.web().webChromeClient
        // onCreateWindow accepts a popup only when it comes from a user gesture, and returns that
        // same flag.
        fun popup(gesture: Boolean): WebView.WebViewTransport {
            val transport = view.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertEquals(gesture, chrome.onCreateWindow(view, false, gesture, message))
            return transport
        }
        popup(false)
        // The accepted popup gets its own WebView whose client routes an outside link just as the
        // main view does.
        val popup = popup(true).webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://other.example/p"))
        assertEquals("https://other.example/p", activity.started()!!.dataString)
        val internal = popup(true).webView
        // A popup's same-origin URL is loaded into the main WebView, not kept in the popup.
        shadowOf(internal).webViewClient.shouldOverrideUrlLoading(internal, request("https://app.example/in"))
        assertEquals("https://app.example/in", activity.web().lastLoadedUrl)
    }

    @Test
    fun mainFrameErrorShowsOfflineOrLoadErrorAndRetryReloads() {
        val activity = launch().get()
        val view = activity.webView!!
        val client = activity.web().webViewClient
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP.
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "failed"
        }
        val title = activity.findViewById<TextView>(R.id.errorTitle)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val online = ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NET_CAPABILITY_INTERNET) }
        // Giving the active network the INTERNET capability makes a load failure read as a load
        // error, not as being offline.
        connectivity.setNetworkCapabilities(activity.getSystemService(ConnectivityManager::class.java).activeNetwork, online)
        // Errors in subframes leave the error view hidden, and only main-frame errors show it.
        client.onReceivedError(view, request("https://app.example/", mainFrame = false), error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorView).visibility)
        client.onReceivedError(view, request("https://app.example/"), error)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorView).visibility)
        assertEquals(activity.getString(R.string.error_load_title), title.text)
        // With the default network reported inactive, the same error switches the title to the
        // offline one.
        connectivity.setDefaultNetworkActive(false)
        client.onReceivedError(view, request("https://app.example/"), error)
        assertEquals(activity.getString(R.string.error_offline_title), title.text)
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(1, activity.web().reloadInvocations)
        val bar = activity.findViewById<LinearProgressIndicator>(R.id.progressBar)
        client.onPageStarted(view, "https://app.example/", null)
        // The progress bar follows onProgressChanged while a page loads and hides at 100.
        activity.web().webChromeClient.onProgressChanged(view, 40)
        assertEquals(40, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        activity.web().webChromeClient.onProgressChanged(view, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun backGoesBackInHistoryThenNeedsTwoPresses() {
        val activity = launch().get()
        // Back first goes back in WebView history. With no history left, the first press only
        // shows a toast and the second press finishes the activity.
        activity.web().setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web().goBackInvocations)
        activity.web().setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserPicksByTypeAndAnswersOnce() {
        val activity = launch().get()
        val answers = mutableListOf<List<Uri>?>()
        // Builds chooser parameters with the given mode and accept types, opens the chooser, and
        // returns the intent that was started for a result. Every answer sent to the callback is
        // added to answers.
        fun choose(mode: Int, vararg types: String): Intent {
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = mode
                override fun getAcceptTypes() = arrayOf(*types)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }
            assertTrue(activity.web().webChromeClient.onShowFileChooser(activity.webView, { answers += it?.toList() }, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        // Image-only types open the photo picker. With MODE_OPEN_MULTIPLE the picker also gets a
        // maximum count.
        val images = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "image/jpeg")
        assertEquals(MediaStore.ACTION_PICK_IMAGES, images.action)
        assertTrue(images.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        val picked = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(images, Activity.RESULT_OK, Intent().setData(picked))
        val single = choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")
        assertEquals(MediaStore.ACTION_PICK_IMAGES to false, single.action to single.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        // A non-image type falls back to the document picker.
        val document = choose(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.action)
        shadowOf(activity).receiveResult(document, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, Intent().setData(picked))
        // There are exactly three answers: the picked URI for the image chooser and null for the
        // other two. The late OK result for the single-image chooser adds no fourth answer, so
        // each chooser is answered once.
        assertEquals(listOf(listOf(picked), null, null), answers)
    }

    @Test
    fun sameOriginDownloadIsEnqueuedWithCookieAndAgentAndSafeName() {
        val activity = launch().get()
        android.webkit.CookieManager.getInstance().setCookie("https://app.example", "sid=7")
        val listener = activity.web().downloadListener
        // The colon in the file name is not allowed in a saved name, so it becomes an underscore,
        // giving re_port.pdf under Download/Chugao.
        listener.onDownloadStart("https://app.example/f/re:port.pdf", "UA/1", null, "application/pdf", 10)
        val manager = activity.getSystemService(DownloadManager::class.java)
        // Id 0 is the first request the shadow download manager recorded.
        val request = shadowOf(shadowOf(manager).getRequest(0L))
        // The origin's cookie and the page's user agent are copied onto the request headers.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("sid=7", headers["Cookie"])
        assertEquals("UA/1", headers["User-Agent"])
        assertTrue(request.destination.toString().endsWith("/Download/Chugao/re_port.pdf"))
        // A download from another origin is not enqueued but opened outside the app.
        listener.onDownloadStart("https://other.example/f.pdf", "UA/1", null, "application/pdf", 10)
        assertEquals("https://other.example/f.pdf", activity.started()!!.dataString)
    }

    @Test
    fun storedFilesAreServedUnderLocalFiles() {
        val activity = launch().get()
        val client = activity.web().webViewClient
        val files = File(activity.filesDir, "local-files").apply { mkdirs() }
        File(files, "a.png").writeBytes(byteArrayOf(1, 2))
        File(files, ".meta").mkdirs()
        // Each stored file's MIME type is kept in a matching file under .meta.
        File(files, ".meta/a.png").writeText("image/png")
        File(files, "b.svg").writeText("<svg/>")
        File(files, ".meta/b.svg").writeText("image/svg+xml")
        val png = client.shouldInterceptRequest(activity.webView, request("https://app.example/__local/files/a.png"))!!
        assertEquals(200 to "image/png", png.statusCode to png.mimeType)
        assertEquals(listOf(1, 2), png.data.readBytes().map { it.toInt() })
        val svg = client.shouldInterceptRequest(activity.webView, request("https://app.example/__local/files/b.svg"))!!
        // The stored SVG type is not used: the file is served as application/octet-stream.
        assertEquals("application/octet-stream", svg.mimeType)
        val missing = client.shouldInterceptRequest(activity.webView, request("https://app.example/__local/files/c.png"))!!
        // A missing file still gets an answer, a 404 marked no-store, rather than falling through
        // to the network.
        assertEquals(404 to "no-store", missing.statusCode to missing.responseHeaders["Cache-Control"])
        // The same path on another host returns null, so the WebView loads it normally.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://other.example/__local/files/a.png")))
    }

    @Test
    fun webViewStateSurvivesRecreation() {
        val controller = launch()
        // A history entry pushed before recreate is the URL restored afterwards.
        shadowOf(controller.get().webView!!).pushEntryToHistory("https://app.example/deep")
        controller.recreate()
        assertEquals("https://app.example/deep", controller.get().webView!!.url)
    }

    @Test
    fun urlPolicyParsesHostsPortsAndSchemes() {
        // Surrounding spaces, scheme and host case, and the default port 443 are all normalised,
        // so this counts as the app origin.
        assertEquals(AppOriginUrl, UrlPolicy.decide(" HTTPS://App.Example:443/x "))
        // Any other port is a different origin, so the URL is treated as an outside web link.
        assertEquals(WebLink("https://app.example:8443/"), UrlPolicy.decide("https://app.example:8443/"))
        // The host is what follows the user info, evil.example, so an "@app.example" later in the
        // path does not make the URL same-origin.
        assertEquals(WebLink("https://u@evil.example/@app.example"), UrlPolicy.decide("https://u@evil.example/@app.example"))
        // User info is dropped, and an empty port after the colon gives -1.
        assertEquals(HostPort("app.example", -1), UrlPolicy.hostPortOf("https://x:y@app.example:/p"))
        // IPv6 hosts keep their brackets. A port above 65535 or empty brackets gives null.
        assertEquals(HostPort("[::1]", 80), UrlPolicy.hostPortOf("https://[::1]:80/"))
        assertNull(UrlPolicy.hostPortOf("https://app.example:99999/"))
        assertNull(UrlPolicy.hostPortOf("https://[]/"))
        // A URL with no host is invalid, and so is about:blank with a fragment when it is a
        // main-frame URL.
        assertEquals(InvalidUrl, UrlPolicy.decide("https:///path"))
        assertEquals(InvalidUrl, UrlPolicy.decide("about:blank#top"))
        // The scheme is lower-cased for the decision, but the URL is kept exactly as given.
        assertEquals(ExternalAppLink("weixin", "WEIXIN://x"), UrlPolicy.decide("WEIXIN://x"))
        assertEquals(IntentLink("intent://x"), UrlPolicy.decide("intent://x"))
        // A scheme must start with a letter, so "1ab" has none.
        assertNull(UrlPolicy.schemeOf("1ab://x"))
    }

    @Test
    fun subframesLoadHttpsAndAboutOnlyAndLaunchNothing() {
        val activity = launch().get()
        val client = activity.web().webViewClient
        // In subframes any https or about: URL loads in place. Other schemes are blocked, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", mainFrame = false)))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("about:srcdoc", mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("weixin://x", mainFrame = false)))
        assertNull(activity.started())
    }

    @Test
    fun fileNamesAreMadeSafe() {
        // Directory parts are dropped, characters that are not allowed become underscores, and a
        // NUL becomes an underscore as well. A name left empty becomes "download", and the given
        // extension is added to any name without one.
        assertEquals("b.txt", sanitizeFileName("../a/b.txt", ".bin"))
        assertEquals("a_b_c.pdf", sanitizeFileName("a:b*c.pdf", ".bin"))
        assertEquals("download.bin", sanitizeFileName(" .. ", ".bin"))
        assertEquals("report.bin", sanitizeFileName("report", ".bin"))
        assertEquals("x_.png", sanitizeFileName("x\u0000.png", ".bin"))
    }
}

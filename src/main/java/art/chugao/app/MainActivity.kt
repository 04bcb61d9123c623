/*
 * Hosts the web front end in a single WebView and connects it to native features. On creation the
 * activity reads the stored consent version and either shows the privacy dialog or builds the
 * WebView, whose clients call back into the HostCallbacks methods below for page progress, errors,
 * popups, file choosers, downloads and local file requests. Shared flags (firstPageFinished,
 * mainFrameFailed, consentSyncStarted) link those callbacks to the splash condition, the error
 * view and the single update check. Lifecycle methods pause and resume the WebView, send app.pause
 * and app.resume events through the bridge, and register a network callback between onStart and
 * onStop.
 */
package art.chugao.app

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import app.bridge.LocalStore
import app.webview.AppOriginUrl
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import art.chugao.app.bridge.NativeBridge
import bridge.BridgeDelegate
import app.bridge.StorageException as BridgeException
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import edge.EdgeHelper
import files.sanitizeFileName
import host.BridgeHost
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.update.UpdateManager
import app.webview.BlankPage
import app.webview.BrowserLauncher
import app.webview.ChromeClient
import app.webview.ExternalAppLink
import app.webview.HandledResult
import app.webview.HostCallbacks
import app.webview.IntentLink
import app.webview.InternalUrl
import app.webview.InvalidUrl
import app.webview.UrlPolicy
import app.webview.ViewClient
import app.webview.WebLink

/**
 * Acts as both the WebView clients' host and the bridge delegate, so every page event and bridge
 * call ends up in this instance and runs against its views and stores.
 */
class MainActivity : AppCompatActivity(), HostCallbacks, BridgeDelegate {
    companion object {
        /**
         * Consent is kept as an integer in this preferences file; the default of 0 is below
         * CURRENT_CONSENT_VERSION, so a fresh install always reads as not yet consented.
         */
        private const val PREFS = "chugao_privacy"
        private const val KEY_CONSENT_VERSION = "consent_version"
        /**
         * Raising this makes every stored value lower than it again, so onCreate asks for consent
         * once more before any page loads.
         */
        private const val CURRENT_CONSENT_VERSION = 1
        private const val START_URL = "https://app.example"
    }

    private lateinit var rootView: View
    private lateinit var contentView: View
    private lateinit var webContainer: FrameLayout
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var errorView: View
    private lateinit var errorIcon: ImageView
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView

    /**
     * The getter is exposed to Java callers as getFileStore, while the setter stays private so
     * only onCreate assigns the store.
     */
    @get:JvmName("getFileStore")
    lateinit var store: LocalStore
        private set
    private lateinit var gallerySaver: BridgeHost
    lateinit var updateManager: UpdateManager
    private lateinit var bridge: NativeBridge

    /**
     * Stays null until consent exists and createWebView has run; the splash condition, retryLoad
     * and the popup router all check it for null.
     */
    var webView: WebView? = null
    private var savedWebState: Bundle? = null
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Callers of ensureStoragePermission waiting on the single permission request that is in
     * flight; the launcher result resumes all of them with the same answer.
     */
    private val storagePermissionContinuations = mutableListOf<CancellableContinuation<Boolean>>()
    var lastBackPressMillis = 0L
    private var firstPageFinished = false
    private var mainFrameFailed = false
    private var consentSyncStarted = false
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val launchTimeMillis = SystemClock.elapsedRealtime()
    /**
     * The four launchers are registered as fields because registerForActivityResult must run
     * before the activity is started; each one sends its result back through
     * deliverFileChooserResult.
     */
    private val imageCaptureLauncher = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris: List<Uri> ->
        deliverFileChooserResult(uris)
    }
    private val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        deliverFileChooserResult(uri?.let { listOf(it) })
    }
    private val captureLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        deliverFileChooserResult(uris)
    }
    private val documentPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        deliverFileChooserResult(uri?.let { listOf(it) })
    }
    /**
     * The list is copied and cleared before resuming, so a caller that asks again while being
     * resumed starts a new request instead of joining this finished one.
     */
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
        val continuations = storagePermissionContinuations.toList()
        storagePermissionContinuations.clear()
        continuations.forEach { it.resume(granted) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyThemeColors()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both helper types are used only through install and setKeepOnScreenCondition; which one
        // is built depends on whether the device runs Android 12 or later.
        val splash = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> EdgeHelper(this)
            else -> BridgeHost(this)
        }
        splash.install()
        super.onCreate(savedInstanceState)
        // The splash stays up only while a WebView exists and its first page has neither finished
        // nor failed; when the consent dialog is shown, webView is still null, so the splash is
        // released and the dialog is visible.
        splash.setKeepOnScreenCondition { webView != null && !firstPageFinished && !mainFrameFailed }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        rootView = findViewById(R.id.root)
        contentView = findViewById(R.id.contentView)
        webContainer = findViewById(R.id.webContainer)
        progressBar = findViewById(R.id.progressBar)
        errorView = findViewById(R.id.errorView)
        errorIcon = findViewById(R.id.errorIcon)
        errorTitle = findViewById(R.id.errorTitle)
        errorMessage = findViewById(R.id.errorMessage)
        applyThemeColors()
        // The listener hands the insets back unchanged, and together with
        // setDecorFitsSystemWindows(false) the content draws behind the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets -> insets }
        ViewCompat.requestApplyInsets(rootView)

        // Values and imported files are kept in separate folders under the app's private files
        // directory, with type metadata in a .meta folder inside the files root; imageTypes later
        // decides which stored files are served with their own MIME type.
        store = LocalStore().apply {
            valuesDir = File(applicationContext.filesDir, "local-store")
            val filesRoot = File(applicationContext.filesDir, "local-files")
            importsDir = filesRoot
            typesDir = File(filesRoot, ".meta")
            imageTypes = setOf(
                "image/png", "image/jpeg", "image/webp",
                "image/gif", "image/avif", "image/heic"
            )
        }
        gallerySaver = BridgeHost(this, 17, store)
        updateManager = UpdateManager(this)
        bridge = NativeBridge(this, lifecycleScope)
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this))
        findViewById<View>(R.id.retryButton).setOnClickListener { retryLoad() }
        savedWebState = savedInstanceState?.getBundle("webview_state")

        // For example, a stored version of 0 against a current version of 1 means consent is
        // needed, so the WebView is created only after the user agrees.
        val needsConsent = applicationContext
            .getSharedPreferences(PREFS, MODE_PRIVATE)
            .getInt(KEY_CONSENT_VERSION, 0) < CURRENT_CONSENT_VERSION
        if (needsConsent) {
            showPrivacyDialog(isFirstRun = true)
        } else {
            createWebView()
        }
    }

    /**
     * Runs from onCreate and on every configuration change, so a switch between light and dark
     * mode recolors the surfaces and flips the bar icon contrast without recreating the activity.
     */
    private fun applyThemeColors() {
        val surface = ContextCompat.getColor(this, R.color.chugao_surface)
        rootView.setBackgroundColor(surface)
        contentView.setBackgroundColor(surface)
        errorView.setBackgroundColor(surface)
        webView?.setBackgroundColor(surface)
        // Light bar icons are requested only in light mode, so the icons stay readable against the
        // surface color.
        val darkTheme = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val controller = WindowCompat.getInsetsController(window, rootView)
        controller.isAppearanceLightStatusBars = !darkTheme
        controller.isAppearanceLightNavigationBars = !darkTheme
    }

    /**
     * The field is cleared before the callback is invoked, so a late or repeated result finds
     * nothing to answer; an empty selection is reported as null, which the WebView treats as a
     * cancelled chooser.
     */
    private fun deliverFileChooserResult(uris: List<Uri>?) {
        val callback = fileChooserCallback ?: return
        fileChooserCallback = null
        callback.onReceiveValue(if (uris.isNullOrEmpty()) null else uris.toTypedArray())
    }

    override fun showFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // A chooser still waiting is answered with null first, because the WebView expects each
        // callback to receive exactly one value.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback
        val declaredTypes = params.acceptTypes?.toList().orEmpty()
        // Accept entries may be MIME types or file extensions; extensions are mapped to MIME types.
        val mimeTypes = declaredTypes
            .flatMap { type ->
                val value = type.trim()
                when {
                    value.isEmpty() -> emptyList()
                    value.startsWith(".") -> listOfNotNull(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            value.substringAfter(".").lowercase(Locale.ROOT)
                        )
                    )
                    '/' in value -> listOf(value)
                    else -> listOfNotNull(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            value.lowercase(Locale.ROOT)
                        )
                    )
                }
            }
            .distinct()
            .ifEmpty { listOf("*/*") }
        // Image-only lists use the system photo picker, while any other type goes to the document
        // picker with the computed MIME list.
        val imageOnly = mimeTypes.isNotEmpty() && mimeTypes.all { it.startsWith("image/") }
        // A multiple-selection chooser routes to the launchers that return a list; single
        // selection routes to the launchers that return one Uri.
        val captureRequested = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        return try {
            when {
                imageOnly && captureRequested -> {
                    imageCaptureLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
                imageOnly -> {
                    imagePickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
                captureRequested -> {
                    captureLauncher.launch(mimeTypes.toTypedArray())
                }
                else -> {
                    documentPickerLauncher.launch(mimeTypes.toTypedArray())
                }
            }
            true
        } catch (e: Exception) {
            // If a launcher throws, the pending callback is dropped and answered with null, so the
            // page is not left waiting for a result.
            fileChooserCallback = null
            callback.onReceiveValue(null)
            false
        }
    }

    private fun createWebView() {
        // Returns early if the WebView already exists or the activity is ending, so retryLoad and
        // both dialog buttons can call this without creating a second WebView.
        if (webView != null || isFinishing || isDestroyed) return
        WebView.setWebContentsDebuggingEnabled(false)

        val webView = WebView(this)
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.safeBrowsingEnabled = true
        s.setSupportMultipleWindows(true)
        s.javaScriptCanOpenWindowsAutomatically = true
        s.mediaPlaybackRequiresUserGesture = true
        s.setGeolocationEnabled(false)
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // The app token is appended to the stock user agent, so the site can tell it is running
        // inside this app.
        s.userAgentString = "${s.userAgentString} ExampleApp/1.0.0 (Android; 1)"

        // Algorithmic darkening is turned off where the feature exists, so the page handles its
        // own dark styling instead of WebView recoloring it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false)
        }

        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.chugao_surface))
        webView.webViewClient = ViewClient(this)
        webView.webChromeClient = ChromeClient(this)
        webView.setDownloadListener { url, ua, cd, mime, len ->
            onDownloadRequest(url, ua, cd, mime, len)
        }

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are refused for this WebView, while first-party cookies are kept and
        // later copied into download requests.
        cm.setAcceptThirdPartyCookies(webView, false)

        webContainer.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        this.webView = webView

        // Pages can reach the native bridge only on WebView versions that support message
        // listeners, and only from NativeBridge.ALLOWED_ORIGIN.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "ChugaoNative",
                setOf(NativeBridge.ALLOWED_ORIGIN),
                bridge
            )
        }

        // The saved state is used once and then cleared; if there is none or restoreState returns
        // null, the start page loads instead.
        val restored = savedWebState
        savedWebState = null
        if (restored == null || webView.restoreState(restored) == null) {
            webView.loadUrl(START_URL)
        }
    }

    private fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    // Serves files from the local store to same-origin pages under /__local/files/.
    override fun interceptLocalRequest(request: WebResourceRequest): WebResourceResponse? {
        // Returning null lets the WebView load the request from the network; only same-origin GETs
        // under the local prefix are answered here.
        if (request.method != "GET") return null
        val url = request.url ?: return null
        if (!UrlPolicy.isSameOrigin(url.toString())) return null
        val path = url.path ?: return null
        if (!path.startsWith("/__local/files/")) return null
        val localStore = store
        // For example, the path "/__local/files/abc.png" passes the key "abc.png" to the store; if
        // the store resolves nothing, an empty 404 that must not be cached is returned.
        val stored = localStore.resolveLocalFile(path.substringAfter("/__local/files/").trim())
            ?: return WebResourceResponse(
                "text/plain",
                "utf-8",
                404,
                "Not Found",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(ByteArray(0))
            )
        // Only MIME types listed in imageTypes are passed through; anything else is served as a
        // generic binary stream.
        val mimeType = stored.mime.takeIf { it in localStore.imageTypes }
            ?: "application/octet-stream"
        // The one-year max-age is 31536000 seconds, and nosniff with a sandboxed, default-src
        // 'none' policy stops the served file from being treated as an active document.
        val headers = mapOf(
            "Cache-Control" to "private, max-age=31536000",
            "X-Content-Type-Options" to "nosniff",
            "Content-Security-Policy" to "default-src 'none'; sandbox"
        )
        // The charset is null because the body is raw file bytes.
        return WebResourceResponse(mimeType, null, 200, "OK", headers, FileInputStream(stored.file))
    }

    override fun onDownloadRequest(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // Downloads from other origins are not fetched by the app; the URL is opened in a Custom
        // Tab instead.
        if (!UrlPolicy.isSameOrigin(url)) {
            BrowserLauncher.openCustomTab(this, url)
            return
        }
        // From Android 10 onward, DownloadManager can write to the public Downloads folder without
        // the storage permission, so the download is queued right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            enqueueDownload(url, userAgent, contentDisposition, mimeType)
            return
        }
        // On older versions the permission is requested first; if it is denied, nothing is queued
        // and no message is shown.
        lifecycleScope.launch {
            if (ensureStoragePermission()) {
                enqueueDownload(url, userAgent, contentDisposition, mimeType)
            }
        }
    }

    private fun enqueueDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // The service lookup is cast safely, so a missing DownloadManager ends in a failure toast
        // instead of a crash.
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (manager == null) {
            showToast(R.string.download_failed)
            return
        }
        // The name is guessed from the URL, Content-Disposition and MIME type, then passed to
        // sanitizeFileName with ".bin" as its second argument.
        val fileName = sanitizeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType), ".bin")
        val folder = getString(R.string.download_folder)
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(fileName)
            request.setDescription(getString(R.string.download_description))
            request.setMimeType(mimeType)
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // Files land in a subfolder named by the download_folder string inside the public
            // Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$folder/$fileName")
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(false)
            // The WebView's cookies for the URL are copied into the request, because
            // DownloadManager fetches outside the WebView and would otherwise send no session.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie)
            }
            // A blank user agent is skipped, so the header is set only when there is a real value.
            userAgent?.takeUnless { it.isBlank() }?.let {
                request.addRequestHeader("User-Agent", it)
            }
            manager.enqueue(request)
            showToast(R.string.download_started)
        } catch (e: Exception) {
            showToast(R.string.download_failed)
        }
    }

    /**
     * Permission denial becomes a BridgeException with code "FORBIDDEN", which the bridge caller
     * receives as an error, while the save itself runs on the IO dispatcher.
     */
    suspend fun saveImageToGallery(url: String?, fileName: String?): Boolean {
        if (!ensureStoragePermission()) {
            throw BridgeException("FORBIDDEN", "storage permission denied")
        }
        val saver = gallerySaver
        // The user agent is read before leaving the main thread, because WebView settings must be
        // accessed on the thread that owns the WebView.
        val userAgent = webView?.settings?.userAgentString ?: ""
        return withContext(Dispatchers.IO) {
            saver.save(url, userAgent, fileName)
        }
    }

    private suspend fun ensureStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        // Only one request can be pending at a time: a caller that comes while it is pending waits
        // for its answer. Cancellation removes only this continuation, and a failed launch resolves
        // the request as denied.
        return suspendCancellableCoroutine { continuation ->
            storagePermissionContinuations += continuation
            continuation.invokeOnCancellation {
                storagePermissionContinuations.remove(continuation)
            }
            // A size above one means an earlier caller already launched the request, so this
            // continuation waits for that result without launching again.
            if (storagePermissionContinuations.size > 1) return@suspendCancellableCoroutine
            try {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } catch (e: Exception) {
                // Every waiter is dropped, but only this continuation is resumed with false.
                storagePermissionContinuations.clear()
                continuation.resume(false)
            }
        }
    }

    /**
     * The flag keeps the error view visible through onPageFinishedMain, releases the splash, and
     * lets the network callback reload once a network appears.
     */
    override fun onMainFrameError() {
        mainFrameFailed = true
        progressBar.visibility = View.GONE
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // For example, with no active network or one without the INTERNET capability, the offline
        // icon and texts are used; if the service itself is missing, the generic load error is
        // shown.
        val offline = if (manager == null) {
            false
        } else {
            val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
            capabilities == null ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        errorIcon.setImageResource(if (offline) R.drawable.ic_offline else R.drawable.ic_error)
        errorTitle.setText(if (offline) R.string.error_offline_title else R.string.error_load_title)
        errorMessage.setText(if (offline) R.string.error_offline_message else R.string.error_load_message)
        errorView.visibility = View.VISIBLE
    }

    /**
     * Called for each main-frame finish, including after an error, so the progress bar is always
     * hidden here.
     */
    override fun onPageFinishedMain(url: String?) {
        progressBar.visibility = View.GONE
        if (!mainFrameFailed) {
            errorView.visibility = View.GONE
        }
        // The update check is launched at most once per activity, after the first finished page,
        // and only when consent is already stored.
        if (!firstPageFinished) {
            firstPageFinished = true
            if (!consentSyncStarted &&
                applicationContext.getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getInt(KEY_CONSENT_VERSION, 0) >= CURRENT_CONSENT_VERSION
            ) {
                consentSyncStarted = true
                lifecycleScope.launch { updateManager.checkForUpdate() }
            }
        }
    }

    /**
     * A new main-frame navigation clears the failure flag and error view, then restarts the
     * progress bar from zero.
     */
    override fun onPageStartedMain(url: String?) {
        mainFrameFailed = false
        errorView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        progressBar.setProgressCompat(0, false)
    }

    /**
     * For example, 100 or more hides the bar, while 42 shows it at 42; the value is clamped to
     * 0..100.
     */
    override fun onProgressChanged(newProgress: Int) {
        if (newProgress >= 100) {
            progressBar.setProgressCompat(100, false)
            progressBar.visibility = View.GONE
            return
        }
        progressBar.visibility = View.VISIBLE
        progressBar.setProgressCompat(newProgress.coerceIn(0, 100), false)
    }

    /**
     * Returning false declines the popup; returning true commits to delivering a WebView through
     * the transport message.
     */
    override fun requestPopupWindow(
        view: WebView,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Only popups opened by a user gesture are handled, so script-opened windows without a
        // gesture are refused.
        if (!isUserGesture) return false
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        // The popup has JavaScript and storage turned off and is never added to the layout; it
        // only receives the navigation so its target URL can be read.
        val popup = WebView(this).apply {
            with(settings) {
                javaScriptEnabled = false
                domStorageEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(false)
            }
        }
        // Set once a URL has been routed or the page closed the window, so later callbacks and the
        // deferred check do nothing.
        var handled = false

        // The popup is only used to learn its first real URL, which is then routed like any link.
        fun handlePopupUrl(rawUrl: String?) {
            // Empty and about: URLs are ignored without setting the flag, so a later real
            // navigation in the popup can still be routed.
            if (handled) return
            val url = rawUrl?.trim() ?: ""
            if (url.isEmpty() || url.startsWith("about:", ignoreCase = true)) return
            handled = true
            // Same-origin URLs load in the main WebView, web links open in a Custom Tab, and app
            // or intent links go to BrowserLauncher; blank and invalid URLs are dropped.
            when (val decision = UrlPolicy.decide(url)) {
                AppOriginUrl -> webView?.loadUrl(url)
                is WebLink -> BrowserLauncher.openCustomTab(this, decision.url)
                is ExternalAppLink -> BrowserLauncher.startExternalApp(this, decision.scheme, decision.url)
                is IntentLink -> when (val result = BrowserLauncher.handleIntentUri(this, decision.url)) {
                    HandledResult -> Unit
                    is InternalUrl -> webView?.loadUrl(result.url)
                }
                BlankPage, InvalidUrl -> Unit
            }
            // The popup is destroyed after routing, and runCatching keeps a failing destroy from
            // affecting the result.
            runCatching { popup.destroy() }
        }

        // Each navigation inside the popup is cancelled and routed instead, so the popup never
        // loads a page itself.
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                handlePopupUrl(request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                handlePopupUrl(url)
            }
        }
        popup.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                // If the page closes the window first, the deferred check below does nothing and
                // the popup is destroyed here.
                handled = true
                runCatching { popup.destroy() }
            }
        }
        // The popup must be given to the transport and the message sent before the WebView
        // continues opening the window.
        transport.setWebView(popup)
        resultMsg.sendToTarget()
        // The check is posted to run after the current callback returns, so a URL set without a
        // navigation callback is still read from the popup.
        mainHandler.post {
            if (!handled) handlePopupUrl(popup.url)
        }
        return true
    }

    /**
     * onStart can run many times, so the non-null callback check keeps one registration alive
     * until onStop clears it.
     */
    override fun onStart() {
        super.onStart()
        if (networkCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread, so the reload is moved to the UI
                // thread and happens only after a main-frame failure.
                runOnUiThread {
                    if (mainFrameFailed) {
                        webView?.reload()
                    }
                }
            }
        }
        // Fields are set before registering, so onStop can unregister the same instance later.
        connectivityManager = cm
        networkCallback = callback
        // Registration failures are swallowed; the activity then just does not reload
        // automatically when a network appears.
        runCatching { cm.registerDefaultNetworkCallback(callback) }
    }

    override fun onStop() {
        val cm = connectivityManager
        val callback = networkCallback
        // The fields are cleared first, so the next onStart registers a new callback even if
        // unregistering throws.
        connectivityManager = null
        networkCallback = null
        if (cm != null && callback != null) {
            runCatching { cm.unregisterNetworkCallback(callback) }
        }
        super.onStop()
    }

    override fun onPause() {
        webView?.onPause()
        // Cookies are flushed to persistent storage when the app leaves the foreground, so the
        // session survives if the process is killed.
        CookieManager.getInstance().flush()
        bridge.sendEvent("app.pause")
        super.onPause()
    }

    /**
     * A pending APK from the update manager is offered again on each resume, which covers
     * returning from the install-permission settings screen.
     */
    override fun onResume() {
        super.onResume()
        webView?.onResume()
        bridge.sendEvent("app.resume")
        val pending = updateManager.pendingApk ?: return
        val activity = updateManager.activity
        // The prompt is skipped while the activity is ending or the app may not yet request
        // package installs.
        if (activity.isFinishing || activity.isDestroyed ||
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return
        }
        updateManager.promptInstall(pending)
    }

    /**
     * The WebView history is saved under the same key that onCreate reads back and createWebView
     * restores.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.let { view ->
            val state = Bundle()
            view.saveState(state)
            outState.putBundle("webview_state", state)
        }
    }

    /**
     * When consent was given but no WebView exists yet, this builds one; a WebView with a blank
     * URL loads the start page, and any other is reloaded.
     */
    private fun retryLoad() {
        errorView.visibility = View.GONE
        val current = webView
        if (current == null) {
            createWebView()
            return
        }
        if (current.url.isNullOrBlank()) current.loadUrl(START_URL) else current.reload()
    }

    private fun showPrivacyDialog(isFirstRun: Boolean) {
        if (isFinishing || isDestroyed) return
        val builder = MaterialAlertDialogBuilder(this)
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose agree
        // or quit.
        builder.setCancelable(false)
        if (isFirstRun) {
            val view = layoutInflater.inflate(R.layout.dialog_privacy, null)
            val tv = view.findViewById<TextView>(R.id.privacyText)
            val fullText = getString(R.string.privacy_text)
            val spannable = SpannableString(fullText)
            val linkColor = ContextCompat.getColor(this, R.color.chugao)
            // Each link text is looked up in the full privacy text, and a span is added only where
            // it is found, so a translation without the phrase just shows plain text.
            listOf(
                getString(R.string.privacy_link_terms) to "$START_URL/legal/terms",
                getString(R.string.privacy_link_privacy) to "$START_URL/legal/privacy",
            ).forEach { (text, url) ->
                val start = fullText.indexOf(text)
                if (start >= 0) {
                    spannable.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                BrowserLauncher.openCustomTab(this@MainActivity, url)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = linkColor
                                ds.isUnderlineText = true
                            }
                        },
                        start,
                        start + text.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            tv.text = spannable
            tv.movementMethod = LinkMovementMethod.getInstance()
            // A transparent highlight hides the tap highlight that LinkMovementMethod draws on the
            // clicked span.
            tv.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
            builder.setTitle(R.string.privacy_title)
            builder.setView(view)
            // Agreeing stores the current consent version first and then builds the WebView;
            // quitting finishes the activity without loading anything.
            builder.setPositiveButton(R.string.privacy_agree) { _, _ ->
                applicationContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit {
                    putInt(KEY_CONSENT_VERSION, CURRENT_CONSENT_VERSION)
                }
                createWebView()
            }
            builder.setNegativeButton(R.string.privacy_disagree) { _, _ -> finish() }
        } else {
            builder.setTitle(R.string.privacy_update_title)
            builder.setMessage(R.string.privacy_update_text)
            builder.setPositiveButton(R.string.privacy_agree) { _, _ ->
                applicationContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit {
                    putInt(KEY_CONSENT_VERSION, CURRENT_CONSENT_VERSION)
                }
                createWebView()
            }
            builder.setNegativeButton(R.string.privacy_update_quit) { _, _ -> finish() }
        }
        builder.show()
    }

    override fun onDestroy() {
        // Any open file chooser is answered with null, so the WebView is not left waiting on an
        // activity that is going away.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        bridge.detach()
        // The WebView is removed from its container and stopped before destroy, and the field is
        // then cleared for code that checks it for null.
        webView?.let {
            webContainer.removeView(it)
            it.stopLoading()
            it.destroy()
        }
        webView = null
        super.onDestroy()
    }
}

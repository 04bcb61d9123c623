package app.webview

/** What UrlPolicy.decide makes of a URL. */
sealed interface UrlDecision

/** An https URL on the app's own origin: it stays in the WebView. */
data object AppOriginUrl : UrlDecision

data object BlankPage : UrlDecision

data object InvalidUrl : UrlDecision

data class WebLink(val url: String) : UrlDecision

data class ExternalAppLink(val scheme: String, val url: String) : UrlDecision

data class IntentLink(val url: String) : UrlDecision

/** What BrowserLauncher did with a URL: handled outside, or an app-origin URL for the WebView. */
sealed interface UrlResult

data object HandledResult : UrlResult

data class InternalUrl(val url: String) : UrlResult

/** A URL's host (null when missing or refused) and port (-1 when absent). */
data class HostPort(val host: String?, val port: Int)

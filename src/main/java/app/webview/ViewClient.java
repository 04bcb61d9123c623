/*
 * Applies UrlPolicy to navigations the WebView offers to override, and forwards page lifecycle,
 * errors and request interception to HostCallbacks. handleUrl maps each UrlDecision either to
 * loading in place or to a hand-off to BrowserLauncher, and both shouldOverrideUrlLoading
 * overloads send main-frame navigations through it. Subframe navigations stay in the WebView only
 * for https or about URLs.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class ViewClient extends WebViewClient {

    public final HostCallbacks host;

    public ViewClient(HostCallbacks host) {
        this.host = host;
    }

    /**
     * Returns false when the WebView should load the URL itself, true when it was handled
     * elsewhere or blocked.
     */
    public static boolean handleUrl(WebView view, String url) {
        boolean handled;
        UrlDecision decision = UrlPolicy.INSTANCE.decide(url);
        // Only AppOriginUrl and BlankPage load in the WebView; every other decision returns true,
        // and InvalidUrl is simply blocked.
        if (!Objects.equals(decision, AppOriginUrl.INSTANCE) && !Objects.equals(decision, BlankPage.INSTANCE)) {
            handled = true;
            if (!Objects.equals(decision, InvalidUrl.INSTANCE)) {
                if (decision instanceof WebLink) {
                    BrowserLauncher browserLauncher = BrowserLauncher.INSTANCE;
                    Context context = view.getContext();
                    // The launcher's boolean result is not used; the navigation counts as handled
                    // either way.
                    browserLauncher.openCustomTab(context, ((WebLink) decision).getUrl());
                } else if (decision instanceof ExternalAppLink) {
                    BrowserLauncher browserLauncher2 = BrowserLauncher.INSTANCE;
                    Context context2 = view.getContext();
                    browserLauncher2.startExternalApp(context2, ((ExternalAppLink) decision).getScheme(), ((ExternalAppLink) decision).getUrl());
                } else {
                    if (!(decision instanceof IntentLink)) {
                        // Any UrlDecision subtype not listed here throws
                        // NoWhenBranchMatchedException.
                        throw new NoWhenBranchMatchedException();
                    }
                    BrowserLauncher browserLauncher3 = BrowserLauncher.INSTANCE;
                    Context context3 = view.getContext();
                    UrlResult urlResult = browserLauncher3.handleIntentUri(context3, ((IntentLink) decision).getUrl());
                    // HandledResult means the launcher already acted or gave up, so nothing more
                    // is done.
                    if (!Objects.equals(urlResult, HandledResult.INSTANCE)) {
                        if (!(urlResult instanceof InternalUrl)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        // The InternalUrl values reaching here are app-origin URLs, so the view
                        // loads the page in place of the intent: URL and the navigation is handled.
                        view.loadUrl(((InternalUrl) urlResult).getUrl());
                    }
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        host.onPageFinishedMain(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        host.onPageStartedMain(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only main-frame errors can reach the host.
        if (request.isForMainFrame()) {
            Uri url = request.getUrl();
            String urlText = url != null ? url.toString() : null;
            if (urlText == null) {
                urlText = "";
            }
            if (StringsKt.startsWith(urlText, "data:", false) || StringsKt.startsWith(urlText, "blob:", false)) {
                return;
            }
            // ERROR_UNKNOWN main-frame failures are not reported to the
            // host.
            if (error.getErrorCode() == ERROR_UNKNOWN) {
                return;
            }
            host.onMainFrameError();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The SSL error is always cancelled, so the load never proceeds past a certificate
        // problem, and it is reported as a main-frame error whichever resource raised it.
        handler.cancel();
        host.onMainFrameError();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null response from the host lets the WebView fetch the request itself.
        return host.interceptLocalRequest(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String urlText;
        Uri url = request.getUrl();
        // A missing URL blocks the navigation. Subframes load https and about URLs from any host
        // and block every other scheme without launching anything; main frames go through
        // handleUrl.
        return (url == null || (urlText = url.toString()) == null)
                ? true : !request.isForMainFrame()
                ? (Objects.equals(UrlPolicy.INSTANCE.schemeOf(urlText), "https") || Objects.equals(UrlPolicy.INSTANCE.schemeOf(urlText), "about")) ? false : true
                : handleUrl(view, urlText);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The String overload applies the same policy as the main-frame path, and a null URL is
        // blocked.
        return url == null ? true : handleUrl(view, url);
    }
}

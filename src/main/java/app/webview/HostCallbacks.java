/*
 * Callbacks through which ViewClient and ChromeClient hand WebView events to their host, keeping
 * the two clients free of UI state.
 */
package app.webview;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface HostCallbacks {
    void onDownloadRequest(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

    /**
     * Its return value is passed straight back from shouldInterceptRequest, so null lets the
     * WebView load the request normally.
     */
    WebResourceResponse interceptLocalRequest(WebResourceRequest request);

    void onMainFrameError();

    void onPageFinishedMain(String url);

    void onPageStartedMain(String url);

    void onProgressChanged(int progress);

    boolean requestPopupWindow(WebView view, boolean isUserGesture, Message resultMsg);

    boolean showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}

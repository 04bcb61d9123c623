/*
 * Forwards three WebChromeClient events unchanged to HostCallbacks: new-window requests, load
 * progress and file choosers. The host's boolean answers go straight back to the WebView.
 */
package app.webview;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ChromeClient extends WebChromeClient {

    public final HostCallbacks host;

    public ChromeClient(HostCallbacks host) {
        this.host = host;
    }

    /**
     * isDialog is dropped; the host receives the message it must send to complete the new window
     * when it returns true.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return this.host.requestPopupWindow(view, isUserGesture, resultMsg);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        this.host.onProgressChanged(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return this.host.showFileChooser(filePathCallback, fileChooserParams);
    }
}

package art.chugao.app

import android.widget.Toast
import androidx.activity.OnBackPressedCallback

/**
 * The app's back handler: back in the WebView's history while it has one; otherwise a first press
 * shows a hint and a second press within two seconds closes the activity.
 */
class BackPressHandler(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = activity.webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }
        val now = System.currentTimeMillis()
        if (now - activity.lastBackPressMillis < EXIT_WINDOW_MILLIS) {
            activity.finish()
            return
        }
        activity.lastBackPressMillis = now
        Toast.makeText(activity, R.string.press_back_again, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val EXIT_WINDOW_MILLIS = 2000L
    }
}

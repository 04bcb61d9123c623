package art.chugao.app;

import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of the WebView features that Robolectric's WebView lacks (named in
 * robolectric.properties, so the start and the tests share them): the page's message channel and
 * algorithmic darkening, which Robolectric reports as supported yet refuses.
 */
public final class HostShadows {
    /** The listener the app registered for the page, as the WebView would hold it. */
    public static WebViewCompat.WebMessageListener listener;

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static final class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.ALGORITHMIC_DARKENING.equals(feature);
        }
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static final class Compat {
        @Implementation
        public static void addWebMessageListener(WebView webView, String name, Set<String> allowedOriginRules,
                WebViewCompat.WebMessageListener webMessageListener) {
            listener = webMessageListener;
        }
    }

    @Implements(value = WebSettingsCompat.class, isInAndroidSdk = false)
    public static final class Settings {
        @Implementation
        public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        }
    }
}

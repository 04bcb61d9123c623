/*
 * Opens links outside the WebView. https links go to a Custom Tab, allowed app schemes go to a
 * BROWSABLE VIEW intent, and intent: URIs are parsed, stripped of explicit targets and dispatched
 * by scheme. resolveUrl and handleIntentUri return InternalUrl for app-origin https URLs, which
 * the caller should load itself, and HandledResult otherwise, including when nothing could be
 * opened. Launch failures are caught and shown through showToast. UrlPolicy supplies the scheme
 * and origin checks.
 */
package app.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import art.chugao.app.R;

import java.util.Locale;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class BrowserLauncher {
    public static final BrowserLauncher INSTANCE = new BrowserLauncher();

    public static boolean openCustomTab(Context context, String url) {
        try {
            // colors are forced fully opaque
            int toolbarColor = ContextCompat.getColor(context, R.color.custom_tab_toolbar) | 0xff000000;
            int navColor = 0xff000000 | ContextCompat.getColor(context, R.color.custom_tab_navigation);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            Bundle colorBundle = new Bundle();
            // The colors go in as raw extras under the Custom Tabs keys and are merged into the
            // intent after build(), so the builder itself carries no color settings.
            colorBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
            colorBundle.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", navColor);
            CustomTabsIntent customTabs = builder.build();
            customTabs.intent.putExtras(colorBundle);
            boolean isActivity = context instanceof Activity;
            Intent intent = customTabs.intent;
            try {
                if (!isActivity) {
                    // Intent.FLAG_ACTIVITY_NEW_TASK is needed when starting an
                    // activity from a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.setData(Uri.parse(url));
                context.startActivity(intent, customTabs.startAnimationBundle);
                return true;
            } catch (ActivityNotFoundException e) {
                // The inner handlers cover the launch itself and the outer ones cover building the
                // intent, such as a missing color resource; every path shows error_no_browser and
                // returns false.
                showToast(context, R.string.error_no_browser);
                return false;
            } catch (Exception e2) {
                showToast(context, R.string.error_no_browser);
                return false;
            }
        } catch (ActivityNotFoundException e3) {
            showToast(context, R.string.error_no_browser);
            return false;
        } catch (Exception e4) {
            showToast(context, R.string.error_no_browser);
            return false;
        }
    }

    public static boolean startExternalApp(Context context, String scheme, String url) {
        // Schemes outside EXTERNAL_SCHEMES are refused without a toast; the match is exact, so the
        // scheme must already be lowercase, as decide produces it.
        if (!UrlPolicy.INSTANCE.getEXTERNAL_SCHEMES().contains(scheme)) {
            return false;
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.addCategory("android.intent.category.BROWSABLE");
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            showToast(context, R.string.error_no_app);
            return false;
        } catch (Exception e2) {
            showToast(context, R.string.error_no_app);
            return false;
        }
    }

    public static UrlResult resolveUrl(Context context, String urlText) {
        if (urlText == null) {
            urlText = null;
        } else {
            urlText = StringsKt.trim(urlText).toString();
        }
        if (urlText != null && UrlPolicy.INSTANCE.isHttpsUrl(urlText)) {
            if (UrlPolicy.INSTANCE.isSameOrigin(urlText)) {
                return new InternalUrl(urlText);
            }
            openCustomTab(context, urlText);
        }
        // HandledResult also comes back when nothing opened or the tab launch failed, so callers
        // cannot tell those cases apart.
        return HandledResult.INSTANCE;
    }

    public static void showToast(Context context, int messageId) {
        try {
            // Toast failures are swallowed so a launch error never
            // propagates into the WebView callbacks.
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Parsed with Intent.URI_INTENT_SCHEME. Anything not launched ends in resolveUrl with
     * browser_fallback_url, which opens nothing when that extra is absent.
     */
    public static UrlResult handleIntentUri(Context context, String rawUrl) {
        // Declared outside the try so the catch-all can still use an extra read before a failure;
        // if parseUri itself throws, it stays null and the fallback opens nothing.
        String fallbackUrl = null;
        try {
            Intent intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
            fallbackUrl = intent.getStringExtra("browser_fallback_url");
            Uri data = intent.getData();
            // drop explicit targets so only browsable activities can receive the intent
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setPackage(null);
            intent.addCategory("android.intent.category.BROWSABLE");
            // The scheme comes from the data URI, or from intent.getScheme() when there is no
            // data; with neither, only the fallback is tried.
            String scheme = data != null ? data.getScheme() : null;
            if (scheme == null) {
                scheme = intent.getScheme();
            }
            String scheme2 = scheme;
            if (scheme2 == null) {
                return resolveUrl(context, fallbackUrl);
            }
            // Locale.ROOT keeps the lowercase form stable on every device locale, so HTTPS or
            // WEIXIN match the lowercase names.
            String lowerCase = scheme2.toLowerCase(Locale.ROOT);
            if (Objects.equals(lowerCase, "https")) {
                String dataUrl;
                if (data != null && (dataUrl = data.toString()) != null) {
                    // The data URL goes through decide again: same-origin loads in the WebView,
                    // another https host opens a Custom Tab, and anything decide rejects (for
                    // example, no host) drops to the fallback.
                    UrlDecision target = UrlPolicy.INSTANCE.decide(dataUrl);
                    if (Objects.equals(target, AppOriginUrl.INSTANCE)) {
                        return new InternalUrl(dataUrl);
                    }
                    if (target instanceof WebLink) {
                        openCustomTab(context, ((WebLink) target).getUrl());
                        return HandledResult.INSTANCE;
                    }
                    return resolveUrl(context, fallbackUrl);
                }
                return resolveUrl(context, fallbackUrl);
            } else if (UrlPolicy.INSTANCE.getEXTERNAL_SCHEMES().contains(lowerCase)) {
                try {
                    // The intent keeps its action, data and extras but has no component, selector
                    // or package, so the system resolves it among BROWSABLE activities.
                    context.startActivity(intent);
                    return HandledResult.INSTANCE;
                } catch (ActivityNotFoundException e2) {
                    // A missing app shows error_no_app before trying the fallback; any other
                    // exception skips the toast and falls through to the fallback at the end.
                    showToast(context, R.string.error_no_app);
                    return resolveUrl(context, fallbackUrl);
                } catch (Exception e3) {
                }
            }
            return resolveUrl(context, fallbackUrl);
        } catch (Exception e4) {
            return resolveUrl(context, fallbackUrl);
        }
    }
}

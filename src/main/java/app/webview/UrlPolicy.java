/*
 * Classifies URL strings by hand without java.net parsing: schemeOf and hostPortOf pull the scheme
 * and the authority apart, and decide combines them into a UrlDecision. Same-origin means https, a
 * host equal to APP_HOST ignoring case, and either no port or port 443. Every string entry point
 * except normalizeHost trims its input, and those that take a URL treat null like empty text.
 * EXTERNAL_SCHEMES names the app schemes that may be launched outside the WebView.
 */
package app.webview;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class UrlPolicy {
    public static final UrlPolicy INSTANCE = new UrlPolicy();
    public static final String APP_HOST = "app.example";
    /**
     * Names are lowercase and matched exactly; schemeOf lowercases before decide looks anything up
     * here.
     */
    public static final Set<String> EXTERNAL_SCHEMES = SetsKt.setOf(new String[]{"weixin", "alipays", "alipay", "mqqapi", "upwrp"});

    public static UrlDecision decide(String urlString) {
        CharSequence host = null;
        String urlString2;
        if (urlString != null) {
            urlString2 = StringsKt.trim(urlString).toString();
        } else {
            urlString2 = null;
        }
        if (urlString2 == null) {
            urlString2 = "";
        }
        if (urlString2.length() == 0) {
            return InvalidUrl.INSTANCE;
        }
        if (urlString2.equalsIgnoreCase("about:blank")) {
            return BlankPage.INSTANCE;
        }
        String scheme = schemeOf(urlString2);
        if (scheme == null) {
            return InvalidUrl.INSTANCE;
        }
        UrlDecision decision;
        if (scheme.equals("https")) {
            HostPort hostPort = hostPortOf(urlString2);
            if (hostPort != null) {
                host = hostPort.getHost();
            }
            decision = host != null && host.length() != 0
                    ? (isSameOrigin(urlString2) ? AppOriginUrl.INSTANCE : new WebLink(urlString2))
                    : InvalidUrl.INSTANCE;
        } else {
            // IntentLink and ExternalAppLink keep the trimmed URL, not the raw string.
            decision = scheme.equals("intent") ? new IntentLink(urlString2)
                    : EXTERNAL_SCHEMES.contains(scheme) ? new ExternalAppLink(scheme, urlString2)
                    : InvalidUrl.INSTANCE;
        }
        return decision;
    }

    /** Lower-cases a host, rejecting empty hosts and ones with URL delimiters left in them. */
    public static String normalizeHost(String host) {
        String host2 = StringsKt.trim(host).toString();
        String low = host2.toLowerCase(Locale.ROOT);
        if (low.length() == 0) {
            return null;
        }
        if (!StringsKt.contains(low, '@', false) && !StringsKt.contains(low, '/', false) && !StringsKt.contains(low, '\\', false) && !StringsKt.contains(low, '#', false)) {
            return low;
        }
        return null;
    }

    public static HostPort hostPortOf(String urlString) {
        String urlString2;
        if (urlString != null) {
            urlString2 = StringsKt.trim(urlString).toString();
        } else {
            urlString2 = null;
        }
        if (urlString2 == null) {
            urlString2 = "";
        }
        if (urlString2.length() == 0) {
            return null;
        }
        int schemeEnd = StringsKt.indexOf(urlString2, "://", 0, false);
        // Needs a non-empty scheme before ://, so text like mailto:x has no authority and gives
        // null.
        if (schemeEnd <= 0) {
            return null;
        }
        String authority = urlString2.substring(schemeEnd + 3);
        int authorityEnd = StringsKt.indexOfAny(authority, new char[]{'/', '?', '#', '\\'}, 0, false);
        if (authorityEnd >= 0) {
            authority = authority.substring(0, authorityEnd);
        }
        if (authority.length() == 0) {
            return null;
        }
        // strip user info
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        if (authority.length() == 0) {
            return null;
        }
        int port = -1;
        if (StringsKt.startsWith(authority, "[", false)) {
            // bracketed IPv6 literal
            int close = StringsKt.indexOf(authority, ']', 0, false);
            // close <= 1 rejects both a missing ] (index -1) and an empty pair [].
            if (close <= 1) {
                return null;
            }
            // The literal keeps its brackets, so [::1]:8080 gives host [::1] and port 8080;
            // anything after ] other than :port is rejected.
            String literal = authority.substring(0, close + 1).toLowerCase(Locale.ROOT);
            String rest = authority.substring(close + 1);
            if (rest.length() != 0) {
                if (!StringsKt.startsWith(rest, ":", false)) {
                    return null;
                }
                Integer parsed = StringsKt.toIntOrNull(rest.substring(1));
                if (parsed == null) {
                    return null;
                }
                port = parsed;
            }
            if (port > 65535) {
                return null;
            }
            return new HostPort(literal, port);
        }
        // The last colon splits host from port; normalizeHost may return null here, which callers
        // treat as no host.
        int colon = authority.lastIndexOf(':');
        if (colon < 0) {
            return new HostPort(normalizeHost(authority), -1);
        }
        String host = normalizeHost(authority.substring(0, colon));
        String portText = authority.substring(colon + 1);
        // An empty port, as in host:, leaves -1, which isSameOrigin treats like no port.
        if (portText.length() != 0) {
            Integer parsed = StringsKt.toIntOrNull(portText);
            if (parsed == null) {
                return null;
            }
            port = parsed;
        }
        // Ports above 65535 reject the whole authority.
        if (port > 65535) {
            return null;
        }
        return new HostPort(host, port);
    }

    public static String schemeOf(String urlString) {
        if (urlString == null) {
            return null;
        }
        int colon = StringsKt.indexOf(urlString, ':', 0, false);
        if (colon <= 0) {
            return null;
        }
        String scheme = urlString.substring(0, colon);
        if (scheme.length() == 0) {
            throw new NoSuchElementException("Char sequence is empty.");
        }
        if (!Character.isLetter(scheme.charAt(0))) {
            return null;
        }
        for (int i = 0; i < scheme.length(); i++) {
            char ch = scheme.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '+' && ch != '.' && ch != '-') {
                return null;
            }
        }
        return scheme.toLowerCase(Locale.ROOT);
    }

    public final String getAPP_HOST() {
        return APP_HOST;
    }

    public final Set<String> getEXTERNAL_SCHEMES() {
        return EXTERNAL_SCHEMES;
    }

    /**
     * Compares ignoring case, so the host need not be normalized first.
     */
    public static boolean isAppHost(String host) {
        return host != null && host.equalsIgnoreCase(APP_HOST);
    }

    /**
     * True only for an https scheme with a non-empty host; unlike decide, it does not check the
     * origin.
     */
    public static boolean isHttpsUrl(String url) {
        CharSequence host = null;
        String trimmed;
        if (url != null) {
            trimmed = StringsKt.trim(url).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return false;
        }
        if (!"https".equals(schemeOf(trimmed))) {
            return false;
        }
        HostPort hostPort = hostPortOf(trimmed);
        if (hostPort != null) {
            host = hostPort.getHost();
        }
        return !(host == null || host.length() == 0);
    }

    public static boolean isSameOrigin(String urlString) {
        String trimmed;
        if (urlString != null) {
            trimmed = StringsKt.trim(urlString).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return false;
        }
        if (!"https".equals(schemeOf(trimmed))) {
            return false;
        }
        HostPort hostPort = hostPortOf(trimmed);
        if (hostPort == null) {
            return false;
        }
        if (isAppHost(hostPort.getHost()) && (hostPort.getPort() == -1 || hostPort.getPort() == 443)) {
            return true;
        }
        return false;
    }
}

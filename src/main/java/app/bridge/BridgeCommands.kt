/*
 * Bridge command handlers, each an extension on NativeBridge that takes a JSON argument object and
 * returns a JSON result or throws StorageException with a code such as BAD_REQUEST, FORBIDDEN or
 * INTERNAL. Arguments are read and checked on the caller's context first. Storage work is then
 * moved to Dispatchers.IO, and opening a URL is moved to Dispatchers.Main. Handlers that need
 * activity state cast host to MainActivity, so they rely on the bridge host being that activity.
 */
package app.bridge

import app.update.UpToDate
import app.update.Available as UpdateAvailable
import app.update.Failed as UpdateFailed
import app.webview.UrlPolicy

import art.chugao.app.MainActivity
import art.chugao.app.bridge.NativeBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Maps the three update outcomes to a status object, with manual defaulting to false when absent.
 * In the up-to-date case, versionName is the installed package's own version, read from the
 * package manager.
 */
internal suspend fun NativeBridge.checkUpdate(args: JSONObject): Any {
    val manual = args.optBoolean("manual", false)
    return when (val r = (host as MainActivity).updateManager.checkForUpdate(manual)) {
        is UpdateAvailable -> JSONObject().put("status", "available").put("versionName", r.versionName)
        is UpToDate -> JSONObject().put("status", "latest")
            .put("versionName", (host as MainActivity).run { packageManager.getPackageInfo(packageName, 0).versionName })
        is UpdateFailed -> JSONObject().put("status", "error").put("message", r.message)
    }
}

internal suspend fun NativeBridge.openUrl(args: JSONObject): Any {
    val url = requireString(args, "url")
    // Non-https URLs are rejected here, before anything is posted to the main thread.
    if (!UrlPolicy.isHttpsUrl(url)) throw StorageException("FORBIDDEN", "only https urls are allowed")
    val opened = withContext(Dispatchers.Main) {
        openExternalUrl(url)
    }
    return JSONObject().put("opened", opened)
}

internal suspend fun NativeBridge.saveImage(args: JSONObject): Any {
    val url = requireString(args, "url")
    // A missing or blank filename becomes null: "  " trims to "" and then to null, so
    // saveImageToGallery receives no name.
    val name = args.optString("filename", "")
        .trim()
        .ifEmpty { null }
    val hostActivity = host as MainActivity
    val saved = hostActivity.saveImageToGallery(url, name)
    // A false result from the gallery save is raised as an INTERNAL error, so callers never
    // receive saved:false.
    if (!saved) {
        throw StorageException("INTERNAL", "save failed")
    }
    return JSONObject().put("saved", true)
}

internal suspend fun NativeBridge.setValue(args: JSONObject): Any {
    val key = requireString(args, "key")
    requireKey(key)
    // Without this check, a missing value would reach optString and be stored as an empty string;
    // non-string values are stored as their text form.
    if (!args.has("value") || args.isNull("value")) {
        throw StorageException("BAD_REQUEST", "value is required")
    }
    val value = args.optString("value")
    return withContext(Dispatchers.IO) { setValueAction(key, value) }
}

internal suspend fun NativeBridge.getValue(args: JSONObject): Any {
    val key = requireString(args, "key")
    return withContext(Dispatchers.IO) { getValueAction(key) }
}

internal suspend fun NativeBridge.listKeys(args: JSONObject): Any {
    // A blank prefix is passed as null rather than "", e.g. " " becomes null.
    val prefix = args.optString("prefix", "")
        .trim()
        .ifEmpty { null }
    return withContext(Dispatchers.IO) { listKeysAction(prefix) }
}

internal suspend fun NativeBridge.removeValue(args: JSONObject): Any {
    val key = requireString(args, "key")
    return withContext(Dispatchers.IO) { removeValueAction(key) }
}

internal suspend fun NativeBridge.importFile(args: JSONObject): Any {
    val url = requireString(args, "url")
    val key = requireString(args, "key")
    requireKey(key)
    // The message names APP_HOST as the only accepted origin.
    if (!UrlPolicy.isSameOrigin(url)) {
        throw StorageException("FORBIDDEN", "url must be https://${UrlPolicy.APP_HOST}/…")
    }
    // The user agent is read on the calling context before the switch to IO; a null webView or
    // settings yields an empty string.
    val ua = (host as MainActivity).webView?.settings?.userAgentString.orEmpty()
    return withContext(Dispatchers.IO) { importFileAction(url, ua, key) }
}

internal suspend fun NativeBridge.deleteValue(args: JSONObject): Any {
    val key = requireString(args, "key")
    return withContext(Dispatchers.IO) { deleteValueAction(key) }
}

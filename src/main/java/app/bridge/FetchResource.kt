/*
 * Streams a resource for a request id through streamFile, from a local file or from a cached
 * download, then calls onStreamFinished on the main thread. A URL is reduced to a local file name
 * when it is a /__local/files/ path, or a same-origin URL containing one; otherwise it must pass
 * the same-origin check.
 */
package app.bridge

import support.FileOps
import app.stream.ResourceStreamer
import app.webview.UrlPolicy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streams either a file below /__local/files/ or a same-origin remote resource
 * for the given request id. Remote bodies are limited to 30 MiB.
 */
internal suspend fun ResourceStreamer.fetchResource(url: String, userAgent: String, requestId: String): Boolean {
    val target = url.trim()
    if (target.isEmpty()) throw StorageException("BAD_REQUEST", "url is required")
    // For example, /__local/files/a.png?v=1#top yields a.png. A bare /__local/files/ yields an
    // empty name, becomes null and takes the remote branch.
    val outFile = when {
        target.startsWith("/__local/files/") -> target
        UrlPolicy.isSameOrigin(target) -> {
            val idx = target.indexOf("/__local/files/")
            if (idx > 0) target.substring(idx) else null
        }
        else -> null
    }
        ?.removePrefix("/__local/files/")
        ?.split('?')?.first()
        ?.split('#')?.first()
        ?.takeIf { it.isNotEmpty() }

    if (outFile != null) {
        // An unresolvable name is reported as FORBIDDEN. The input stream is closed by use even if
        // streamFile throws.
        val desc = localFiles.resolveLocalFile(outFile)
            ?: throw StorageException("FORBIDDEN", "local file not found")
        desc.file.inputStream().use { streamFile(it, desc.mime, requestId, desc.file.length()) }
    } else {
        if (!UrlPolicy.isSameOrigin(target)) {
            throw StorageException("FORBIDDEN", "url not allowed")
        }
        FileOps.copyToCache(target, 31457280L, true, userAgent)
            .use { result ->
                streamFile(result.stream, result.mime, requestId, result.contentLength)
            }
    }

    // This is reached only after streaming succeeds; any exception skips it.
    withContext(Dispatchers.Main) { onStreamFinished() }
    return true
}

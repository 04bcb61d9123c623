/*
 * Runs one bridge command and answers its id: an ok reply with the block's value, a
 * StorageException's own code, or INTERNAL for any other Exception.
 */
package app.bridge

import androidx.webkit.JavaScriptReplyProxy

import art.chugao.app.bridge.NativeBridge

import java.util.concurrent.CancellationException

suspend fun NativeBridge.runAndReply(view: JavaScriptReplyProxy, id: String, block: suspend () -> Any?) {
    try {
        val result = block()
        replyOk(view, id, result)
    } catch (exception: StorageException) {
        replyError(view, id, exception.code, exception.message)
    } catch (cancel: CancellationException) {
        // Cancellation is rethrown, so no reply is sent.
        throw cancel
    } catch (exception: Exception) {
        replyError(view, id, "INTERNAL", exception.message ?: "internal error")
    }
}

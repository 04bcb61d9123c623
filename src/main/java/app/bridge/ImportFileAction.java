/*
 * Coroutine block that imports a file into local storage and describes the saved result.
 * invokeSuspend first copies the named source through FileOps.copyToCache into a CachedResponse.
 * It then passes that response's stream, length and mime to the host LocalStore's saveImport under
 * the given key and builds a JSON answer from the returned SavedFile. The cached response is
 * closed on both the success and the failure path.
 */
package app.bridge;

import art.chugao.app.MainActivity;
import art.chugao.app.bridge.NativeBridge;

import app.net.CachedResponse;
import continuations.Continuation;
import coroutines.SuspendBlock;
import functions.Function2;
import runtime.Stdlib;
import kotlin.Unit;
import k1.CoroutineScope;
import support.FileOps;

import org.json.JSONObject;

public final class ImportFileAction extends SuspendBlock implements Function2 {
	public final NativeBridge bridge;
	public final String fileName;
	public final String key;
	public final String mime;

	public ImportFileAction(String fileName, String mime, NativeBridge nativeBridge, String key, Continuation continuation) {
		super(2, continuation);
		this.fileName = fileName;
		this.mime = mime;
		this.bridge = nativeBridge;
		this.key = key;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		return ((ImportFileAction) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		return new ImportFileAction(this.fileName, this.mime, this.bridge, this.key, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			Stdlib.throwOnFailure(obj);
			// 31457280 equals 30 × 1024 × 1024 bytes.
			CachedResponse cachedResponseCopyToCache = FileOps.copyToCache(this.fileName, 31457280L, true, this.mime);
			JSONObject jSONObjectPut;
			try {
				SavedFile localFile = ((MainActivity) this.bridge.host).getFileStore().saveImport(this.key, cachedResponseCopyToCache.stream, cachedResponseCopyToCache.contentLength, cachedResponseCopyToCache.mime);
				// localUrl is built from the key saveImport returned rather than the requested
				// one; e.g. a returned key k gives /__local/files/k.
				jSONObjectPut = new JSONObject().put("key", localFile.key).put("bytes", localFile.bytes).put("mime", localFile.mime).put("localUrl", "/__local/files/" + localFile.key);
			} catch (Throwable th) {
				try {
					throw th;
				} catch (Throwable th2) {
					// On failure the cached response goes to closeFinally together with the
					// original throwable, which is then rethrown, so the plain close after the try
					// is reached only on success.
					Stdlib.closeFinally(cachedResponseCopyToCache, th);
					throw th2;
				}
			}
			cachedResponseCopyToCache.close();
			return jSONObjectPut;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

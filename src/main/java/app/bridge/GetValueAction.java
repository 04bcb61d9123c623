/*
 * Coroutine block that reads one stored value by key and returns it as text in a JSON object.
 * invoke copies the block via create with the same bridge and key and runs invokeSuspend once. The
 * key is resolved under the values directory of the host activity's LocalStore through
 * SafeFileResolver, and the file is read as bytes and decoded as UTF-8.
 */
package app.bridge;

import art.chugao.app.MainActivity;
import art.chugao.app.bridge.NativeBridge;

import java.io.File;
import java.io.IOException;

import continuations.Continuation;
import coroutines.SuspendBlock;
import functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import runtime.Stdlib;
import kotlin.Unit;
import k1.CoroutineScope;
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class GetValueAction extends SuspendBlock implements Function2 {
	public final NativeBridge bridge;
	public final String key;

	public GetValueAction(NativeBridge nativeBridge, String str, Continuation continuation) {
		super(2, continuation);
		this.bridge = nativeBridge;
		this.key = str;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope coroutineScope = (CoroutineScope) obj;
		return ((GetValueAction) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		return new GetValueAction(this.bridge, this.key, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			Stdlib.throwOnFailure(obj);
			LocalStore fileStore = ((MainActivity) this.bridge.host).getFileStore();
			String key = this.key;
			Intrinsics.checkNotNullParameter(key, "key");
			File fileResolveKeyFile = SafeFileResolver.resolveKeyFile(fileStore.valuesDir, key);
			String value = null;
			// An invalid key, a missing file or a directory skips the read and leaves value null.
			if (fileResolveKeyFile != null && fileResolveKeyFile.isFile()) {
				// An IOException while reading is swallowed, so an unreadable file is reported
				// exactly like a missing one.
				try {
					value = new String(Stdlib.readBytes(fileResolveKeyFile), Charsets.UTF_8);
				} catch (IOException e) {
				}
			}
			// A null value is stored as JSONObject.NULL, so the value key is still present in the
			// output, holding JSON null.
			return new JSONObject().put("value", value == null ? JSONObject.NULL : value);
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

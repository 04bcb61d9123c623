/*
 * Coroutine block that deletes one stored value by key and reports whether a file was removed.
 * invoke builds a fresh copy through create, bound to the same bridge and key, and runs
 * invokeSuspend on it once with Unit. invokeSuspend gets the host activity's LocalStore, resolves
 * the key under its values directory and answers with a JSON object.
 */
package app.bridge;

import art.chugao.app.MainActivity;
import art.chugao.app.bridge.NativeBridge;

import java.io.File;

import continuations.Continuation;
import coroutines.SuspendBlock;
import functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import runtime.Stdlib;
import kotlin.Unit;
import k1.CoroutineScope;

import org.json.JSONObject;

public final class DeleteValueAction extends SuspendBlock implements Function2 {
	public final NativeBridge bridge;
	public final String key;

	public DeleteValueAction(NativeBridge nativeBridge, String str, Continuation continuation) {
		super(2, continuation);
		this.bridge = nativeBridge;
		this.key = str;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope coroutineScope = (CoroutineScope) obj;
		return ((DeleteValueAction) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		return new DeleteValueAction(this.bridge, this.key, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			Stdlib.throwOnFailure(obj);
			JSONObject jSONObjectPut = new JSONObject();
			LocalStore fileStore = ((MainActivity) this.bridge.host).getFileStore();
			String key = this.key;
			Intrinsics.checkNotNullParameter(key, "key");
			// Only the values directory is resolved, so imported files are not touched here.
			File fileResolveKeyFile = SafeFileResolver.resolveKeyFile(fileStore.valuesDir, key);
			// deleted is true only when the key resolved, names a regular file and delete
			// succeeded; an invalid key, a missing file or a directory all yield false instead of
			// an error.
			return jSONObjectPut.put("deleted", fileResolveKeyFile != null && fileResolveKeyFile.isFile() && fileResolveKeyFile.delete());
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

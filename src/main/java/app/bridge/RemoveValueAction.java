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

public final class RemoveValueAction extends SuspendBlock implements Function2 {
	public final NativeBridge bridge;
	public final String key;

	public RemoveValueAction(NativeBridge nativeBridge, String str, Continuation continuation) {
		super(2, continuation);
		this.bridge = nativeBridge;
		this.key = str;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope coroutineScope = (CoroutineScope) obj;
		return ((RemoveValueAction) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		return new RemoveValueAction(this.bridge, this.key, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			Stdlib.throwOnFailure(obj);
			JSONObject jSONObjectPut = new JSONObject();
			LocalStore fileStore = ((MainActivity) this.bridge.host).getFileStore();
			String str = this.key;
			Intrinsics.checkNotNullParameter(str, "key");
			// The key must resolve under importsDir before typesDir is resolved with it at all.
			File fileResolveKeyFile = SafeFileResolver.resolveKeyFile(fileStore.importsDir, str);
			boolean zDelete = false;
			if (fileResolveKeyFile != null) {
				File fileResolveKeyFile2 = SafeFileResolver.resolveKeyFile(fileStore.typesDir, str);
				// Only the importsDir deletion decides the reported result; a key that names no file
				// there reports false.
				if (fileResolveKeyFile.isFile()) {
					zDelete = fileResolveKeyFile.delete();
				}
				if (fileResolveKeyFile2 != null) {
					// The typesDir entry is removed even when no import existed, and its outcome does
					// not affect the result.
					fileResolveKeyFile2.delete();
				}
			}
			return jSONObjectPut.put("deleted", zDelete);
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

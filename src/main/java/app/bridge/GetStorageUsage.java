/*
 * Coroutine block that answers a storage-usage query with a JSON object of used and allowed bytes.
 * invoke copies the block through create with the same bridge and runs invokeSuspend once, which
 * reads both directories from the host activity's LocalStore.
 */
package app.bridge;

import art.chugao.app.MainActivity;
import art.chugao.app.bridge.NativeBridge;

import continuations.Continuation;
import coroutines.SuspendBlock;
import functions.Function2;
import runtime.Stdlib;
import kotlin.Unit;
import k1.CoroutineScope;

import org.json.JSONObject;

/**
 * Reports usage as the sum of LocalStore.sizeOf over the store's values and imports directories
 * against a fixed limit of
 * 1073741824 = 1024 × 1024 × 1024.
 */
public final class GetStorageUsage extends SuspendBlock implements Function2 {
	public final NativeBridge bridge;

	public GetStorageUsage(NativeBridge nativeBridge, Continuation continuation) {
		super(2, continuation);
		this.bridge = nativeBridge;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope coroutineScope = (CoroutineScope) obj;
		return ((GetStorageUsage) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		return new GetStorageUsage(this.bridge, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			Stdlib.throwOnFailure(obj);
			JSONObject jSONObject = new JSONObject();
			LocalStore fileStore = ((MainActivity) this.bridge.host).getFileStore();
			long primaryBytes = LocalStore.sizeOf(fileStore.valuesDir);
			// limitBytes is the same constant SetValueAction checks before a write grows the
			// store, so a page can compare the two numbers itself; e.g. 900 MiB used leaves 124
			// MiB before writes fail with local storage is full.
			return jSONObject
					.put("bytes", LocalStore.sizeOf(fileStore.importsDir) + primaryBytes)
					.put("limitBytes", 1073741824L);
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

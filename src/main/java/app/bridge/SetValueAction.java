/*
 * Coroutine block that writes a UTF-8 string under a key in the values directory after checking
 * the key, the value size and the total quota. invoke copies the block via create and runs
 * invokeSuspend once. Failures surface as StorageException with a FORBIDDEN or TOO_LARGE code, and
 * success returns the byte count written.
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
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class SetValueAction extends SuspendBlock implements Function2 {
	public final NativeBridge bridge;
	public final String key;
	public final String value;

	public SetValueAction(NativeBridge nativeBridge, String str, String str2, Continuation continuation) {
		super(2, continuation);
		this.bridge = nativeBridge;
		this.key = str;
		this.value = str2;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope coroutineScope = (CoroutineScope) obj;
		return ((SetValueAction) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		String value = this.value;
		return new SetValueAction(this.bridge, this.key, value, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			Stdlib.throwOnFailure(obj);
			LocalStore fileStore = ((MainActivity) this.bridge.host).getFileStore();
			String value = this.value;
			Intrinsics.checkNotNull(value);
			String key = this.key;
			Intrinsics.checkNotNullParameter(key, "key");
			File fileResolveKeyFile = SafeFileResolver.resolveKeyFile(fileStore.valuesDir, key);
			// A rejected key throws here, whereas the read and delete actions report null or false
			// for one.
			if (fileResolveKeyFile == null) {
				throw new StorageException("FORBIDDEN", "invalid key");
			}
			byte[] bytes = value.getBytes(Charsets.UTF_8);
			Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
			// 5242880 is 5 × 1024 × 1024 and applies to the UTF-8 byte length; e.g. 2,000,000
			// three-byte characters make 6,000,000 bytes and fail.
			if (bytes.length > 5242880) {
				throw new StorageException("TOO_LARGE", "value exceeds 5MB");
			}
			long length = fileResolveKeyFile.isFile() ? fileResolveKeyFile.length() : 0L;
			// Only growth counts: replacing a 3000-byte value with 1000 bytes gives -2000 and
			// skips the quota scan, so shrinking passes even over the limit.
			long length2 = bytes.length - length;
			if (length2 > 0) {
				long totalSize = LocalStore.sizeOf(fileStore.valuesDir) + LocalStore.sizeOf(fileStore.importsDir) + length2;
				if (totalSize > 1073741824) {
				throw new StorageException("TOO_LARGE", "local storage is full");
				}
			}
			LocalStore.write(fileResolveKeyFile, bytes);
			return new JSONObject().put("bytes", bytes.length);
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

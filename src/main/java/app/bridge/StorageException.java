/*
 * Checked exception that pairs a short code, such as FORBIDDEN or TOO_LARGE, with a message.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class StorageException extends Exception {
	public final String code;

	public StorageException(String code, String message) {
		super(message);
		Intrinsics.checkNotNullParameter(message, "message");
		this.code = code;
	}
}

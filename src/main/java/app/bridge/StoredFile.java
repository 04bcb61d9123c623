/*
 * Pair of a file and its mime type, compared by value in equals and hashCode.
 */
package app.bridge;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class StoredFile {
	public final File file;
	public final String mime;

	public StoredFile(File file, String mime) {
		this.file = file;
		this.mime = mime;
	}
	 @Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StoredFile)) {
			return false;
		}
		StoredFile storedFile = (StoredFile) obj;
		File file = storedFile.file;
		if (!Intrinsics.areEqual(this.file, file)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.mime, storedFile.mime)) {
			return false;
		}
		return true;
	}
	@Override
	public final int hashCode() {
		// Combines the fields in the order equals checks them, with multiplier 31; e.g. a file
		// hash of 2 and a mime hash of 5 give 2 × 31 + 5 = 67.
		return this.mime.hashCode() + (this.file.hashCode() * 31);
	}
	@Override
	public final String toString() {
		return "StoredFile(file=" + this.file + ", mime=" + this.mime + ")";
	}
}

package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class SavedFile {
	public final String key;
	public final long bytes;
	public final String mime;

	public SavedFile(String key, long bytes, String mime) {
		Intrinsics.checkNotNullParameter(key, "key");
		this.key = key;
		this.bytes = bytes;
		this.mime = mime;
	}
	 @Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SavedFile)) {
			return false;
		}
		SavedFile savedFile = (SavedFile) obj;
		String otherKey = savedFile.key;
		if (!Intrinsics.areEqual(this.key, otherKey)) {
			return false;
		}
		if (this.bytes != savedFile.bytes) {
			return false;
		}
		if (!Intrinsics.areEqual(this.mime, savedFile.mime)) {
			return false;
		}
		return true;
	}
	@Override
	public final int hashCode() {
		// Mixes the fields in the order equals checks them (key, bytes, mime) with multiplier 31;
		// bytes folds its halves by XOR, e.g. 0x100000002 folds to 3; a null mime hashes to 0.
		int keyHash = this.key.hashCode();
		long bytes = this.bytes;
		return (this.mime == null ? 0 : this.mime.hashCode()) + (((keyHash * 31) + ((int) (bytes ^ (bytes >>> 32)))) * 31);
	}
	@Override
	public final String toString() {
		return "SavedFile(key=" + this.key + ", bytes=" + this.bytes + ", mime=" + this.mime + ")";
	}
}

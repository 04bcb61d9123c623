/*
 * Maps a caller-supplied key to a file inside a given base directory, or to null, using a fixed
 * key pattern and canonical paths.
 */
package app.bridge;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class SafeFileResolver {
	public static final Regex KEY_PATTERN;
	static {
		
		 // Keys are 1 to 120 letters, digits, dots, underscores or hyphens, so no separator fits;
		 // e.g. notes.txt matches and a/b does not.
		 KEY_PATTERN = new Regex("^[A-Za-z0-9._-]{1,120}$");
	}

	// Returns the file for the key inside the base directory, or null when the key is invalid or leaves the directory.
	public static File resolveKeyFile(File file, String str) {
		boolean valid;
		Intrinsics.checkNotNullParameter(file, "baseDir");
		// The leading-dot test rejects .hidden and .., which the pattern alone accepts.
		if (str != null && str.length() <= 120 && !StringsKt.startsWith(str, ".", false)) {
			valid = SafeFileResolver.KEY_PATTERN.matches(str);
		} else {
			valid = false;
		}
		String candidate = valid ? str : null;
		if (candidate == null) {
			return null;
		}
		try {
			File canonicalFile = file.getCanonicalFile();
			File canonicalFile2 = new File(canonicalFile, str).getCanonicalFile();
			StringBuilder sb = new StringBuilder();
			sb.append(canonicalFile.getPath());
			sb.append(File.separator);
			String string = sb.toString();
			// A canonical result no longer than base plus separator, or one outside that prefix,
			// is refused; the separator stops base /d/values from matching /d/values2.
			if (canonicalFile2.getPath().length() <= string.length()) {
				return null;
			}
			String path = canonicalFile2.getPath();
			Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
			if (StringsKt.startsWith(path, string, false)) {
				return canonicalFile2;
			}
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}

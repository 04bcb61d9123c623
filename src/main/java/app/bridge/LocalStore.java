package app.bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local store. valuesDir holds one file per value key, importsDir one file per imported
 * key, typesDir the type of each import under the same key, and imageTypes the set of image types.
 */
public final class LocalStore {
	public File valuesDir;
	public File importsDir;
	public File typesDir;
	public Set<String> imageTypes;

	/** Bytes of the regular files under dir; 0 when it is missing. */
	public static long sizeOf(File dir) {
		if (dir.isFile()) {
			return dir.length();
		}
		File[] children = dir.listFiles();
		long total = 0L;
		if (children != null) {
			for (File child : children) {
				total += sizeOf(child);
			}
		}
		return total;
	}

	/** Writes a value whole, replacing what was there. */
	public static void write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/** Puts each regular file of dir whose name starts with prefix (any, when null) into map, by name, as a JSON item. */
	public static void listInto(File dir, String prefix, Map<String, Object> map) throws JSONException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && (prefix == null || name.startsWith(prefix))) {
				map.put(name, new JSONObject().put("key", name).put("bytes", file.length()).put("modified", file.lastModified()));
			}
		}
	}

	/** The imported file under key and its type, or null when there is none. */
	public StoredFile resolveLocalFile(String key) {
		File file = SafeFileResolver.resolveKeyFile(importsDir, key);
		if (file == null || !file.isFile()) {
			return null;
		}
		File meta = SafeFileResolver.resolveKeyFile(typesDir, key);
		String mime = "";
		try {
			if (meta != null && meta.isFile()) {
				mime = new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			// an unreadable type counts as none
		}
		return new StoredFile(file, mime.isEmpty() ? "application/octet-stream" : mime);
	}

	/**
	 * Stores an import under key with its type. Like SetValueAction, an announced size that would
	 * grow the store past 1073741824 bytes fails TOO_LARGE; a failed copy leaves no file behind.
	 */
	public SavedFile saveImport(String key, InputStream stream, long size, String type) throws IOException, StorageException {
		File file = SafeFileResolver.resolveKeyFile(importsDir, key);
		File meta = SafeFileResolver.resolveKeyFile(typesDir, key);
		if (file == null || meta == null) {
			throw new StorageException("FORBIDDEN", "invalid key");
		}
		long growth = size - (file.isFile() ? file.length() : 0L);
		if (growth > 0 && sizeOf(valuesDir) + sizeOf(importsDir) + growth > 1073741824L) {
			throw new StorageException("TOO_LARGE", "local storage is full");
		}
		file.getParentFile().mkdirs();
		long bytes = 0L;
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = stream.read(buffer)) >= 0; bytes += read) {
				out.write(buffer, 0, read);
			}
		} catch (Throwable e) {
			file.delete();
			throw e;
		}
		String mime = type == null || type.isEmpty() ? "application/octet-stream" : type;
		write(meta, mime.getBytes(StandardCharsets.UTF_8));
		return new SavedFile(key, bytes, mime);
	}
}

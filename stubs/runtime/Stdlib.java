// Stand-in for ResultKt.throwOnFailure, FilesKt.readBytes, CloseableKt.closeFinally: hands on to them.
package runtime;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class Stdlib {
    public static void throwOnFailure(Object r) { kotlin.ResultKt.throwOnFailure(r); }
    public static byte[] readBytes(File f) throws IOException { return kotlin.io.FilesKt.readBytes(f); }
    public static void closeFinally(Closeable c, Throwable t) { kotlin.io.CloseableKt.closeFinally(c, t); }
}

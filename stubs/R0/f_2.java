// Stand-in for SetsKt.setOf, ResultKt.throwOnFailure/createFailure, CloseableKt.closeFinally: hands on to them.
package R0;

import java.io.Closeable;
import java.util.Set;

public class f_2 {
    public static <T> Set<T> Y(T[] a) { return kotlin.collections.SetsKt.setOf(a); }
    public static void Z(Object r) { kotlin.ResultKt.throwOnFailure(r); }
    public static void j(Closeable c, Throwable t) { kotlin.io.CloseableKt.closeFinally(c, t); }
    public static Object o(Throwable t) { return kotlin.ResultKt.createFailure(t); }
}

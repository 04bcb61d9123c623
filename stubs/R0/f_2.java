// Stand-in for ResultKt.createFailure, which the unused copy k1/y_2.kt names: hands on to it.
package R0;

public class f_2 {
    public static Object o(Throwable t) { return kotlin.ResultKt.createFailure(t); }
}

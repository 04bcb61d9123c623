// Stand-in for kotlin.jvm.functions.Function1: extends it, f = invoke.
package b1;

public interface l_2 extends kotlin.jvm.functions.Function1<Object, Object> {
    Object f(Object o);

    default Object invoke(Object o) { return f(o); }
}

/*
 * A Function1 that ignores its argument, removes callback b from the c field of the
 * MainHandlerDispatcher it holds by calling removeCallbacks, and returns Unit.
 */
package l1;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class c_2 implements Function1<Object, Object> {


    public final app.util.MainHandlerDispatcher a;

    public final G.a_2 b;


    public c_2(app.util.MainHandlerDispatcher holder, G.a_2 callback) {
        this.a = holder;
        this.b = callback;
    }

    @Override
    public final Object invoke(Object object) {
        this.a.c.removeCallbacks(this.b);
        return Unit.INSTANCE;
    }

}

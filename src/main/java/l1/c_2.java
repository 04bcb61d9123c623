package l1;

import kotlin.Unit;

import b1.l_2;

public final class c_2 implements l_2 {


    public final app.util.MainHandlerDispatcher a;

    public final G.a_2 b;


    public c_2(app.util.MainHandlerDispatcher holder, G.a_2 callback) {
        this.a = holder;
        this.b = callback;
    }

    /**
     * Cancels callback b if it is still queued on a.c.
     */
    @Override
    public final Object f(Object object) {
        this.a.c.removeCallbacks(this.b);
        return Unit.INSTANCE;
    }

}

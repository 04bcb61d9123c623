// Stand-in for kotlin.coroutines.jvm.internal.ContinuationImpl: extends it, i = invokeSuspend.
package V0;

public abstract class b_2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public b_2(kotlin.coroutines.Continuation completion) { super(completion); }

    public abstract Object i(Object result);

    protected Object invokeSuspend(Object result) { return i(result); }
}

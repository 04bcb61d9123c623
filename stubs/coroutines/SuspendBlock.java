// Stand-in for kotlin.coroutines.jvm.internal.SuspendLambda: extends it, with create(completion, value).
package coroutines;

import continuations.Continuation;

public abstract class SuspendBlock extends kotlin.coroutines.jvm.internal.SuspendLambda implements Continuation<Object> {
    public SuspendBlock(int arity, Continuation completion) { super(arity, completion); }

    /**
     * Argument order reversed from SuspendLambda's create(value, completion).
     */
    public abstract Continuation create(Continuation completion, Object value);
}

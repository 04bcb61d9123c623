package app.update;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CheckUpdateContinuation extends ContinuationImpl {


    public UpdateManager owner;

    public boolean started;

    public int label;

    public Object result;

    public Object lastValue;

    public final UpdateManager checker;


    public CheckUpdateContinuation(UpdateManager updateManager, Continuation<Object> completion) {
        super(completion);
        this.checker = updateManager;
    }

    /**
     * Setting the sign bit of label tells checkForUpdate it is resuming this state machine, not
     * starting a fresh call.
     */
    @Override
    public final Object invokeSuspend(Object object) {
        this.lastValue = object;
        this.label |= Integer.MIN_VALUE;

        return this.checker.checkForUpdate(false, this);
    }
}

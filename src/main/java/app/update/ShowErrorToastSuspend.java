/*
 * Suspend lambda that shows the "update check failed" toast through the UpdateManager. Any failure
 * in the incoming result is rethrown first, before the toast is shown.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import art.chugao.app.R;

public final class ShowErrorToastSuspend extends SuspendLambda implements Function2<Object, Object, Object> {


    public final UpdateManager owner;


    public ShowErrorToastSuspend(UpdateManager updateManager, Continuation continuation) {
        super(2, continuation);
        this.owner = updateManager;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ShowErrorToastSuspend showErrorToastSuspend = (ShowErrorToastSuspend)this.create(scope, (Continuation)continuation);

        Unit unit = Unit.INSTANCE;
        // The body runs at once and invoke always returns Unit, whatever invokeSuspend returned.
        showErrorToastSuspend.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new ShowErrorToastSuspend(this.owner, continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        ResultKt.throwOnFailure(object);
        this.owner.showToast(R.string.update_check_failed);

        return Unit.INSTANCE;
    }
}

package app.update;

public final class ShowErrorToastSuspend extends V0.f_2 implements b1.p_2 {


    public final UpdateManager owner;


    public ShowErrorToastSuspend(UpdateManager updateManager, T0.d_2 continuation) {
        super(2, continuation);
        this.owner = updateManager;
    }

    /**
     * Runs the body once, on a fresh copy bound to the given continuation.
     */
    @Override
    public final Object c(Object scope, Object continuation) {
        ShowErrorToastSuspend showErrorToastSuspend = (ShowErrorToastSuspend)this.h((T0.d_2)continuation, (k1.q_2) scope);

        R0.h unit =  R0.h.c;
        showErrorToastSuspend.i(unit);
        return unit;
    }

    @Override
    public final T0.d_2 h(T0.d_2 continuation, Object scope) {
        return new ShowErrorToastSuspend(this.owner, continuation);
    }

    /**
     * Unlike the update prompt, this shows the toast without checking whether the activity is
     * finishing.
     */
    @Override
    public final Object i(Object object) {
        R0.f_2.Z(object);
        this.owner.showToast(2131689671);

        return R0.h.c;
    }
}

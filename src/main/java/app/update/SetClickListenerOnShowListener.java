package app.update;

import android.content.DialogInterface;
import android.view.View;

public final class SetClickListenerOnShowListener implements DialogInterface.OnShowListener {


    public final f.g dialog;

    public final UpdateManager owner;


    public SetClickListenerOnShowListener(f.g dialog, UpdateManager updateManager) {
        this.dialog = dialog;
        this.owner = updateManager;
    }

    /**
     * The button is looked up once the dialog shows. If it is null, no click listener is set.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        f.g dialog = this.dialog;

        View button = dialog.k.l;

        if (button != null) {
            button.setOnClickListener(new DismissClickListener(dialog, this.owner));
        }

    }
}

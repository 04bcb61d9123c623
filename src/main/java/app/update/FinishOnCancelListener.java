/*
 * Finishes the host activity when the dialog is cancelled. ShowUpdatePromptSuspend attaches it
 * only to the mandatory-update prompt.
 */
package app.update;

import android.content.DialogInterface;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {


    public final UpdateManager owner;


    public FinishOnCancelListener(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.owner.activity.finish();
    }
}

/*
 * Clears the UpdateManager's silent flag when a prompt closes. ShowUpdatePromptSuspend sets the
 * flag just before showing, so another prompt can appear only after this one is dismissed.
 */
package app.update;

import android.content.DialogInterface;

public final class ResetShowingOnDismissListener implements DialogInterface.OnDismissListener {


    public final UpdateManager owner;


    public ResetShowingOnDismissListener(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.owner.silent = false;
    }

}

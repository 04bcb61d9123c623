/*
 * Runs once the download dialog is showing and replaces its negative button's default handler with
 * a DismissClickListener. That listener cancels the running download job and then dismisses the
 * dialog.
 */
package app.update;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class SetClickListenerOnShowListener implements DialogInterface.OnShowListener {


    public final AlertDialog dialog;

    public final UpdateManager owner;


    public SetClickListenerOnShowListener(AlertDialog dialog, UpdateManager updateManager) {
        this.dialog = dialog;
        this.owner = updateManager;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;

        View button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // getButton returns null for a dialog without a negative button, and then nothing is
        // attached.
        if (button != null) {
            button.setOnClickListener(new DismissClickListener(dialog, this.owner));
        }

    }
}

package app.ui;

import android.content.DialogInterface;

import app.update.UpdateManager;

/**
 * A button of the update prompts. Action 4, the mandatory prompt's quit button, closes the
 * activity.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final UpdateManager owner;

    public DialogActionListener(int action, UpdateManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        this.owner.activity.finish();
    }
}

package app.update;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public final class DismissClickListener implements View.OnClickListener {


    public final UpdateManager owner;

    public final AlertDialog dialog;


    public DismissClickListener(AlertDialog dialog, UpdateManager owner) {
        this.owner = owner;
        this.dialog = dialog;
    }

    /**
     * A null job means no job was started, and the dialog is dismissed either way.
     */
    @Override
    public final void onClick(View view) {
        Job job = this.owner.job;

        if (job != null) {
            job.cancel((CancellationException) null);
        }


        this.dialog.dismiss();
    }
}

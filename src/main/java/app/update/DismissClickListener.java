package app.update;

import android.view.View;

import k1.N_2;
import k1.Y_2;

public final class DismissClickListener implements View.OnClickListener {


    public final UpdateManager owner;

    public final f.g dialog;


    public DismissClickListener(f.g dialog, UpdateManager owner) {
        this.owner = owner;
        this.dialog = dialog;
    }

    /**
     * A null listener means no job was started, and the dialog is dismissed either way.
     */
    @Override
    public final void onClick(View view) {
        Y_2 job = this.owner.listener;

        if (job != null) {
            job.l(new N_2(job.n(), null, job));
        }


        this.dialog.dismiss();
    }
}

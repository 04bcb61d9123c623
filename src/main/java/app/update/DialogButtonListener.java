/*
 * Handles taps on the update prompt's buttons, chosen by the action code given at construction.
 * Action 0 opens a non-cancelable progress dialog and launches an UpdateInstaller coroutine in the
 * activity's lifecycle scope, storing the Job on the UpdateManager. Any other action writes a
 * snooze record to the manager's preferences. The progress bar and text views are passed down into
 * the installer, and the dialog gets a show listener that wires its cancel button to the stored
 * job.
 */
package app.update;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;

import art.chugao.app.MainActivity;
import art.chugao.app.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class DialogButtonListener implements DialogInterface.OnClickListener {


    public final int which;

    public final UpdateManager owner;

    public final VersionInfo info;


    public DialogButtonListener(UpdateManager updateManager, VersionInfo versionInfo, int action) {
        this.which = action;
        this.owner = updateManager;
        this.info = versionInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        // ShowUpdatePromptSuspend uses 0 for the positive button and 1 for the optional prompt's
        // "later" button, and 1 reaches the default branch.
        switch(this.which) {
            default:
                int latestVersionCode = this.info.latestVersionCode;
                // ShowUpdatePromptSuspend reads these keys to hide non-forced prompts for this
                // exact version code for one day after the tap. apply() commits the edit
                // asynchronously.
                this.owner.prefs.edit().putInt("snooze_code", latestVersionCode).putLong("snooze_at", System.currentTimeMillis()).apply();
                break;

            case 0:
                UpdateManager updateManager = this.owner;
                Job job = updateManager.job;
                // Only one download at a time: a tap while the job exists and isActive() is true does
                // nothing.
                if ((job == null || !job.isActive())) {
                    MainActivity mainActivity = updateManager.activity;
                    View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_update_progress, null);


                    LinearProgressIndicator linearProgressIndicator = view.findViewById(R.id.update_progress_bar);

                    TextView textView = view.findViewById(R.id.update_progress_text);

                    // Shows 0% until the first progress callback replaces the text.
                    textView.setText(mainActivity.getString(R.string.update_download_progress, 0));

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                    builder.setTitle(R.string.update_download_title);
                    builder.setView(view);
                    // With back and outside taps blocked, the negative button is the only way to
                    // close the dialog. Its real handler is attached in
                    // SetClickListenerOnShowListener, because an AlertDialog's buttons exist only
                    // once it is shown.
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.update_download_cancel, null);
                    AlertDialog dialog = builder.create();

                    dialog.setOnShowListener(new SetClickListenerOnShowListener(dialog, updateManager));
                    dialog.show();

                    // The job is kept in updateManager.job so the dialog button and later taps can reach
                    // it.
                    updateManager.job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateInstaller(updateManager, this.info, dialog, mainActivity, linearProgressIndicator, textView));
                    break;
                }
                break;
        }
    }

}

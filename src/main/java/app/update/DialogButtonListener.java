package app.update;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;

import art.chugao.app.MainActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * which 0 starts the download; any other value snoozes the offered version.
 */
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
        switch(this.which) {
            default:
                int latestVersionCode = this.info.latestVersionCode;
                // ShowUpdatePromptSuspend reads this code and time to skip the version for 24
                // hours on unforced, optional checks.
                this.owner.prefs.edit().putInt("snooze_code", latestVersionCode).putLong("snooze_at", System.currentTimeMillis()).apply();
                break;

            case 0:
                UpdateManager updateManager = this.owner;
                Job job = updateManager.job;
                // Only one download at a time: a tap while the job exists and isActive() is true does
                // nothing.
                if ((job == null || !job.isActive())) {
                    MainActivity mainActivity = updateManager.activity;
                    View view = mainActivity.getLayoutInflater().inflate(2131427376, null);


                    LinearProgressIndicator linearProgressIndicator = (LinearProgressIndicator)view.findViewById(2131231174);

                    TextView textView = (TextView)view.findViewById(2131231175);

                    textView.setText(mainActivity.getString(2131689673, new Object[]{0}));

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                    builder.setTitle(2131689674);
                    builder.setView(view);
                    builder.setCancelable(false);
                    builder.setNegativeButton(2131689500, null);
                    AlertDialog dialog = builder.create();

                    // Set before show so the button listener is attached when the dialog appears.
                    dialog.setOnShowListener(new SetClickListenerOnShowListener(dialog, updateManager));
                    dialog.show();

                    // The job is kept in updateManager.job so the dialog button and later taps can reach
                    // it.
                    updateManager.job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateInstaller((UpdateManager)updateManager, this.info, dialog, mainActivity, linearProgressIndicator, textView));
                    break;
                }
                break;
        }
    }

}

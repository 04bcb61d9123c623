package app.update;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.I_2;

import art.chugao.app.MainActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import k1.T_2;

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
                T_2 job = updateManager.listener;
                // Only one download at a time: a tap while the job exists and a() is true does
                // nothing.
                if ((job == null || !job.a())) {
                    MainActivity mainActivity = updateManager.activity;
                    View view = mainActivity.getLayoutInflater().inflate(2131427376, null);


                    LinearProgressIndicator linearProgressIndicator = (LinearProgressIndicator)view.findViewById(2131231174);

                    TextView textView = (TextView)view.findViewById(2131231175);

                    textView.setText(mainActivity.getString(2131689673, new Object[]{0}));

                    A0.b_2 builder = new A0.b_2(mainActivity);
                    f.c_2 params = (f.c_2) builder.g_2;
                    params.d = params.a.getText(2131689674);
                    params.p = view;
                    params.k = false;
                    builder.b(2131689500, null);
                    f.g dialog = builder.a();

                    // Set before show so the button listener is attached when the dialog appears.
                    dialog.setOnShowListener(new SetClickListenerOnShowListener(dialog, updateManager));
                    dialog.show();

                    // The job is kept in listener so the dialog button and later taps can reach
                    // it.
                    updateManager.listener = k1.t_2.g(I_2.b(mainActivity), null, new UpdateInstaller((UpdateManager)updateManager, this.info, dialog, mainActivity, linearProgressIndicator, textView, null), 3);
                    break;
                }
                break;
        }
    }

}

package app.update;

import android.app.Dialog;

import app.ui.DialogActionListener;

import art.chugao.app.MainActivity;

public final class ShowUpdatePromptSuspend extends V0.f_2 implements b1.p_2 {


    public final UpdateManager owner;

    public final VersionInfo info;

    public final boolean forced;


    public ShowUpdatePromptSuspend(UpdateManager updateManager, VersionInfo versionInfo, boolean forced, T0.d_2 continuation) {
        super(2, continuation);
        this.owner = updateManager;
        this.info = versionInfo;
        this.forced = forced;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        ShowUpdatePromptSuspend showUpdatePromptSuspend = (ShowUpdatePromptSuspend)h((T0.d_2)continuation, (k1.q_2) scope);

        R0.h unit = R0.h.c;
        showUpdatePromptSuspend.i(unit);
        return unit;
    }

    @Override
    public final T0.d_2 h(T0.d_2 continuation, Object scope) {
        return new ShowUpdatePromptSuspend(this.owner, this.info, this.forced, continuation);
    }

    /**
     * Does nothing once the activity is finishing or destroyed, so no dialog is attached to a
     * closing activity.
     */
    @Override
    public final Object i(Object object) {
        R0.f_2.Z(object);
        UpdateManager updateManager = this.owner;
        MainActivity mainActivity = updateManager.activity;

        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            VersionInfo versionInfo = this.info;
            int latestVersionCode = versionInfo.latestVersionCode;
            boolean forcedCheck = this.forced;

            // A latest code of 1 or less gives no prompt. A forced check reports it with a toast.
            if (latestVersionCode <= 1) {
                if (forcedCheck) {
                    updateManager.showToast(2131689677);
                }
                return R0.h.c;
            }
            // The update is mandatory when minSupportedVersionCode is above 1.
            boolean mustUpdate = 1 < versionInfo.minSupportedVersionCode;

            // 非强制检查时，跳过 24 小时内已推迟或本次已提示过的版本
            if (!updateManager.silent && (forcedCheck || mustUpdate || (updateManager.prefs.getInt("snooze_code", -1) != latestVersionCode || System.currentTimeMillis() - updateManager.prefs.getLong("snooze_at", 0L) >= 86400000L) && updateManager.pendingCount != latestVersionCode)) {
                // Recording the code stops repeat prompts for it on later unforced checks.
                updateManager.pendingCount = latestVersionCode;
                int notes = mustUpdate ? 2131689675 : 2131689678;
                StringBuilder sb = new StringBuilder();
                sb.append((String)mainActivity.getString(notes, new Object[]{versionInfo.latestVersionName}));

                String text = versionInfo.notes;

                if (!j1.d_2.E(text)) {
                    sb.append("\n\n");
                    sb.append((String)mainActivity.getString(2131689679));
                    sb.append("\n");
                    sb.append(j1.d_2.J(text, 1500));
                }
                String message = sb.toString();
                c1.f_2.d(message, "toString(...)");

                A0.b_2 builder = new A0.b_2(mainActivity);
                f.c_2 params = (f.c_2) builder.g_2;
                params.d = params.a.getText(2131689681);
                params.f = message;
                params.k = !mustUpdate;

                DialogButtonListener dialogButtonListener = new DialogButtonListener(updateManager, versionInfo, 0);

                params.g = params.a.getText(2131689506);
                params.h = dialogButtonListener;
                // A mandatory prompt has no snooze button; cancelling it finishes the activity
                // instead.
                if (mustUpdate) {
                    builder.b(2131689502, new DialogActionListener(4, updateManager));

                    params.l = new FinishOnCancelListener(updateManager);
                } else {

                    DialogButtonListener dialogCancelListener = new DialogButtonListener(updateManager, versionInfo, 1
                    );

                    builder.b(2131689505, dialogCancelListener);
                }
                // Set before show and cleared on dismiss, so no second prompt opens while this one
                // is up.
                updateManager.silent = true;

                Dialog dialog = builder.a();

                dialog.setOnDismissListener(new ResetShowingOnDismissListener(updateManager));

                dialog.show();
            }
            return R0.h.c;
        }
        return R0.h.c;
    }
}

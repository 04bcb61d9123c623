/*
 * Decides whether to show the update prompt for a fetched VersionInfo and builds that prompt.
 * Nothing is shown while the activity is finishing or destroyed. An up-to-date result only
 * produces a toast on a forced check. A mandatory update, where minSupportedVersionCode is above
 * 1, gives a non-cancelable dialog with install and quit buttons. An optional one offers install
 * and later, where later snoozes the version. The silent flag and pendingCount on UpdateManager
 * prevent overlapping or repeated prompts.
 */
package app.update;

import android.app.Dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.ui.DialogActionListener;

import art.chugao.app.MainActivity;
import art.chugao.app.R;

public final class ShowUpdatePromptSuspend extends SuspendLambda implements Function2<Object, Object, Object> {


    public final UpdateManager owner;

    public final VersionInfo info;

    public final boolean forced;


    public ShowUpdatePromptSuspend(UpdateManager updateManager, VersionInfo versionInfo, boolean forced, Continuation continuation) {
        super(2, continuation);
        this.owner = updateManager;
        this.info = versionInfo;
        this.forced = forced;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ShowUpdatePromptSuspend showUpdatePromptSuspend = (ShowUpdatePromptSuspend)create(scope, (Continuation)continuation);

        Unit unit = Unit.INSTANCE;
        showUpdatePromptSuspend.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new ShowUpdatePromptSuspend(this.owner, this.info, this.forced, continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        ResultKt.throwOnFailure(object);
        UpdateManager updateManager = this.owner;
        MainActivity mainActivity = updateManager.activity;

        // This guard keeps a dialog from being shown on an activity that is going away.
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            VersionInfo versionInfo = this.info;
            int latestVersionCode = versionInfo.latestVersionCode;
            boolean forcedCheck = this.forced;

            // The latest code is compared against the fixed value 1. A code of 1 or less means
            // nothing newer exists, and only a forced check tells the user so.
            if (latestVersionCode <= 1) {
                if (forcedCheck) {
                    updateManager.showToast(R.string.update_latest);
                }
                return Unit.INSTANCE;
            }
            // Example: minSupportedVersionCode 2 makes mustUpdate true, which skips the snooze
            // check and makes the dialog non-cancelable.
            boolean mustUpdate = 1 < versionInfo.minSupportedVersionCode;

            // 非强制检查时，跳过 24 小时内已推迟或本次已提示过的版本
            if (!updateManager.silent && (forcedCheck || mustUpdate || (updateManager.prefs.getInt("snooze_code", -1) != latestVersionCode || System.currentTimeMillis() - updateManager.prefs.getLong("snooze_at", 0L) >= 86400000L) && updateManager.pendingCount != latestVersionCode)) {
                // Recording the code makes later non-forced checks on this UpdateManager skip a
                // version that was already shown.
                updateManager.pendingCount = latestVersionCode;
                int notes = mustUpdate ? R.string.update_mandatory_message : R.string.update_optional_message;
                StringBuilder sb = new StringBuilder();
                sb.append(mainActivity.getString(notes, versionInfo.latestVersionName));

                String text = versionInfo.notes;

                if (!StringsKt.isBlank(text)) {
                    sb.append("\n\n");
                    sb.append(mainActivity.getString(R.string.update_notes_heading));
                    sb.append("\n");
                    // Release notes are cut to their first 1500 characters to keep the dialog
                    // message bounded.
                    sb.append(StringsKt.take(text, 1500));
                }
                String message = sb.toString();
                Intrinsics.checkNotNullExpressionValue(message, "toString(...)");

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                builder.setTitle(R.string.update_title);
                builder.setMessage(message);
                builder.setCancelable(!mustUpdate);

                DialogButtonListener dialogButtonListener = new DialogButtonListener(updateManager, versionInfo, 0);

                builder.setPositiveButton(R.string.update_now, dialogButtonListener);
                if (mustUpdate) {
                    builder.setNegativeButton(R.string.update_quit, new DialogActionListener(4, updateManager));

                    // If the mandatory dialog is cancelled despite being non-cancelable by the
                    // user, the activity finishes.
                    builder.setOnCancelListener(new FinishOnCancelListener(updateManager));
                } else {

                    DialogButtonListener dialogCancelListener = new DialogButtonListener(updateManager, versionInfo, 1);

                    builder.setNegativeButton(R.string.update_later, dialogCancelListener);
                }
                // The flag is set before show() and cleared only by the dismiss listener, which
                // blocks a second prompt while this one is open.
                updateManager.silent = true;

                Dialog dialog = builder.create();

                dialog.setOnDismissListener(new ResetShowingOnDismissListener(updateManager));

                dialog.show();
            }
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }
}

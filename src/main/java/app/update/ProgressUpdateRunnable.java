/*
 * Applies one progress value to the download dialog on the UI thread, moving the bar with
 * animation and setting the percentage label. Nothing happens once the dialog is no longer
 * showing.
 */
package app.update;

import android.app.Dialog;
import android.widget.TextView;

import art.chugao.app.MainActivity;
import art.chugao.app.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ProgressUpdateRunnable implements Runnable {


    public final Dialog dialog;

    public final LinearProgressIndicator progressBar;

    public final int progress;

    public final TextView progressText;

    public final MainActivity activity;


    public ProgressUpdateRunnable(Dialog dialog, LinearProgressIndicator linearProgressIndicator, int progress, TextView textView, MainActivity mainActivity) {
        this.dialog = dialog;
        this.progressBar = linearProgressIndicator;
        this.progress = progress;
        this.progressText = textView;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // A runnable still queued after the dialog is cancelled or dismissed finds it hidden and
        // leaves the views alone.
        if (this.dialog.isShowing()) {
            LinearProgressIndicator linearProgressIndicator = this.progressBar;
            int progress = this.progress;
            linearProgressIndicator.setProgressCompat(progress, true);
            String text = this.activity.getString(R.string.update_download_progress, progress);
            this.progressText.setText(text);
        }
    }
}

/*
 * Passes download progress from the download coroutine to the progress dialog. Each call takes a
 * percentage and posts a ProgressUpdateRunnable to the activity's UI thread carrying that value
 * and the dialog's views, because the views must not be touched from the download's thread.
 */
package app.update;

import android.app.Dialog;
import android.widget.TextView;

import art.chugao.app.MainActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProgressCallback implements Function1<Object, Object> {


    public final MainActivity activity;

    public final Dialog dialog;

    public final LinearProgressIndicator progressBar;

    public final TextView progressText;


    public ProgressCallback(MainActivity activity, Dialog dialog, LinearProgressIndicator linearProgressIndicator, TextView textView) {
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = linearProgressIndicator;
        this.progressText = textView;
    }

    // 由下载协程调用，切换到主线程刷新进度
    @Override
    public final Object invoke(Object object) {
        // The argument must be a boxed Integer, since any other type fails this cast.
        // DownloadApkSuspend passes a value from 0 to 100.
        int progress = (Integer)object;
        MainActivity mainActivity = this.activity;

        Dialog dialog = this.dialog;

        TextView textView = this.progressText;

        LinearProgressIndicator progressBar = this.progressBar;

        mainActivity.runOnUiThread(new ProgressUpdateRunnable(dialog, progressBar, progress, textView, mainActivity));

        return Unit.INSTANCE;
    }

}

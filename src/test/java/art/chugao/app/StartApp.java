/*
 * Runs MainActivity through create, start and resume on Robolectric, drains the main looper, then
 * prints the first screen to standard output without asserting anything. A showing AlertDialog is
 * reported by its title, its privacy text when that view exists, and its negative and positive
 * button labels. Any other outcome is reported as the WebView's last loaded URL, or "none".
 */
package art.chugao.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: MainActivity as its host runs it (create, start, resume), then what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper first lets work the activity posted during setup run, such as
        // showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was already dismissed also lands in the else branch, so only a dialog
        // still on screen is printed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("Dialog: " + ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
            TextView text = alert.findViewById(R.id.privacyText);
            if (text != null) System.out.println("  " + text.getText());
            System.out.println("  [" + alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]  ["
                    + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        } else {
            WebView webView = activity.getWebView();
            System.out.println("WebView: " + (webView == null ? "none" : shadowOf(webView).getLastLoadedUrl()));
        }
    }
}

/*
 * Builds its layout in code: a vertical column with a spinner above the title and the message,
 * with equal padding on all four sides. The cancel listener is set once in the constructor and
 * reads cancelCallback only when a cancel happens, so a callback set later still runs.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog with an optional title and message; when cancelling is enabled, a cancel
 * runs the cancel callback.
 */
public class LoadingDialog extends Dialog {
    public final TextView titleView;
    public final TextView messageView;
    public Runnable cancelCallback;

    public LoadingDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The cast to int drops any fraction of the pixel value.
        int padding = (int) DeviceNameFormatter.dpToPx(context, 24);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        titleView = new TextView(context);
        messageView = new TextView(context);
        layout.addView(titleView);
        layout.addView(messageView);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelCallback != null) {
                    cancelCallback.run();
                }
            }
        });
    }

    public void setCancelEnabled(boolean enabled) {
        // When disabled, neither the back key nor a tap outside cancels the dialog, so
        // cancelCallback cannot run.
        setCancelable(enabled);
    }

    public void setCancelCallback(Runnable callback) {
        cancelCallback = callback;
    }

    public void setContent(String title, String message) {
        titleView.setText(title);
        // A null part is set to GONE so it takes no space; an empty string stays VISIBLE.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}

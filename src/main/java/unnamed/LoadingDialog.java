package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The progress dialog of BaseActivity: a spinner with a title and a message, cancelable only when
 * enabled, running its cancel callback when cancelled.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public void setCancelEnabled(boolean enabled) {
        setCancelable(enabled);
    }

    public void setCancelCallback(final Runnable callback) {
        setOnCancelListener(callback == null ? null : new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run();
            }
        });
    }

    public void setContent(String title, String message) {
        setTitle(title);
        setMessage(message);
    }
}

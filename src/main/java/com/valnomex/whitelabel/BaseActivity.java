/*
 * Shared base for the app's screens: it shows alert dialogs, a reusable progress dialog and
 * snackbars, and ties dialog cleanup and the purchase manager to the activity's lifecycle. Each
 * show method first checks isActive(). It then acts at once when called on the main thread, or
 * hands a task to MainThreadPoster that checks isActive() again before acting. Alerts all end in
 * showAlertDialog, and progress requests in showProgressDialogNow, which keeps one LoadingDialog
 * in progressDialog until dismissProgressDialog or onDestroy drops it.
 */
package com.valnomex.whitelabel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.valnomex.wl.moped.R;

import unnamed.LoadingDialog;
import unnamed.MainThreadPoster;
import unnamed.Logger;
import unnamed.PurchaseManager;

public class BaseActivity extends AppCompatActivity {

    /**
     * The single progress dialog, created lazily by showProgressDialogNow and reused by later
     * calls; it is null before any dialog is shown and after dismissal.
     */
    public LoadingDialog progressDialog;

    /**
     * Show dialog with set message.
     *
     * @param messageResId - message text resources
     */
    public void showAlertMessage(final Integer messageResId) {
        // A null title id makes showAlertResources resolve only the message, so the dialog has no
        // title.
        showAlertResources(null, messageResId);
    }

    /**
     * Show dialog with set title and message.
     *
     * @param titleResId - title text resources
     * @param messageResId - message text resources
     */
    public void showAlertResources(final Integer titleResId, final Integer messageResId) {
        if (!isActive()) {
            return;
        }

        // On the main thread the strings are resolved and shown straight away; from any other
        // thread the work is posted instead.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Ids are checked for null before getString, which takes an int and would otherwise
            // unbox null.
            final String title =(null == titleResId ? null : getString(titleResId));
            final String message = (null == messageResId ? null : getString(messageResId));
            showAlertDialog(title, message);

        } else {
            // isActive() is checked again when the posted task runs.
            MainThreadPoster.post("", new Runnable() {


                @Override
                public void run() {
                    if (!isActive()) {
                        return;
                    }
                    final String title = (null == titleResId ? null : getString(titleResId));
                    final String message = (null == messageResId ? null : getString(messageResId));
                    showAlertDialog(title, message);
                }

            }, 0);
        }
    }

    /**
     * Show dialog with set title and message.
     *
     * @param title - title text
     * @param message - message text
     */
    public void showAlertText(final String title, final String message) {
        if (!isActive()) {
            return;
        }

        // Same threading split as showAlertResources, but the texts are already strings, so
        // nothing needs resolving.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showAlertDialog(title, message);

        } else {
            MainThreadPoster.post("", new Runnable() {

                @Override
                public void run() {
                    if (!isActive()) {
                        return;
                    }
                    showAlertDialog(title, message);
                }

            }, 0);
        }
    }

    public final void showAlertDialog(final String title, final String message) {

        // TextUtils.isEmpty treats null and "" alike, so either counts as missing.
        final boolean hasTitle = !TextUtils.isEmpty(title);
        final boolean hasMessage = !TextUtils.isEmpty(message);

        // With neither text present no dialog is built. A null title and a message of "Saved"
        // yields a dialog with only the message.
        if (!hasTitle && !hasMessage) {
            return;
        }

        // The dialog is not cancelable, so back and outside taps do nothing. The OK button, which
        // closes an AlertDialog by default, is the only way out, since its listener adds nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.DarkAlertDialog))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        if (hasTitle) {
            builder.setTitle(title);
        }

        if (hasMessage) {
            builder.setMessage(message);
        }

        builder.show();
    }

    /**
     * Show non-cancelable progress dialog with text title and message.
     * The progress dialog is reused if it already exists.
     *
     * @param title        - title text
     * @param message        - message text
     */
    public void showProgressDialogSimple(final String title, final String message) {
        // A null cancel listener makes the progress dialog non-cancelable.
        showProgressDialog(title, message, null);
    }

    public void showProgressDialog(final String title, final String message, final Runnable onCancelListener) {
        if (!isActive()) {
            return;
        }

        // Same main-thread split as the alert methods, so showProgressDialogNow is reached from
        // here only on the main thread or from the posted task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showProgressDialogNow(title, message, onCancelListener);
        } else {
            MainThreadPoster.post("", new Runnable() {

                @Override
                public void run() {
                    if (!isActive()) {
                        return;
                    }
                    showProgressDialogNow(title, message, onCancelListener);
                }
            }, 0);
        }
    }

    public void dismissProgressDialog() {
        try {
            // Unlike the show methods, dismissal always goes through MainThreadPoster, even from
            // the main thread. The field is cleared inside the task, so a later show creates a
            // fresh dialog.
            MainThreadPoster.post("", new Runnable() {


                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

            }, 0);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public final void showProgressDialogNow(final String title, final String message, final Runnable onCancelListener) {
        // Any failure while creating, configuring or showing the dialog is logged rather than
        // thrown to the caller.
        try {
            // An existing dialog is reused, so repeated calls update its content instead of
            // stacking dialogs.
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            }

            // Cancelling is allowed only when a listener exists to receive it.
            progressDialog.setCancelEnabled(onCancelListener != null);

            progressDialog.setCancelCallback(onCancelListener);

            progressDialog.setContent(title, message);

            progressDialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    /** Check if activity {@link #isFinishing()} and/or {@link #isDestroyed()} */
    public boolean isActive() {
        // Every show method and both snackbar factories check this, so nothing is shown for a
        // finishing or destroyed activity.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Returns null when the activity is not active or its layout lacks a view with id
     * root_container, so callers must check the result.
     */
    public Snackbar createSnackbar(int valueResId, int length) {
        if (!isActive()){
            return null;
        }
        View view = findViewById(R.id.root_container);
        if (view == null){
            return null;
        }
        return Snackbar.make(view, valueResId, length);
    }

    public Snackbar createSnackbarText(CharSequence text, int duration) {
        if (!isActive()){
            return null;
        }
        View view = findViewById(R.id.root_container);
        if (view == null){
            return null;
        }
        return Snackbar.make(view, text, duration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Dismisses any progress dialog still open when the activity is destroyed and clears
            // the field; a failure here is only logged.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports every stop of any subclass to the shared PurchaseManager, after the framework's
        // own handling.
        PurchaseManager.getInstance().onActivityStop();
    }

}

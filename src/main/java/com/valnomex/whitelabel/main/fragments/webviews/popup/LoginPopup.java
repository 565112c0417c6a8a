/*
 * Parses a login result that page script passes to handleKD as JSON. On success it saves the uid
 * and token as a user session in LicenseManager. A failed result with a non-empty message goes to
 * a Snackbar on the view that getContainer returns.
 */
package com.valnomex.whitelabel.main.fragments.webviews.popup;

import android.app.Dialog;
import android.webkit.JavascriptInterface;

import com.google.android.material.snackbar.Snackbar;
import com.valnomex.whitelabel.views.RoundedLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Credentials;
import unnamed.LicenseManager;
import unnamed.Logger;

public class LoginPopup extends Dialog {

    public static RoundedLinearLayout getContainer(LoginPopup popup) {
        throw null;
    }

    protected LoginPopup() {
        super(null);
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void handleKD(String data) {
            try {
                JSONObject kd = new JSONObject(data);
                // optString yields "" for a missing key and "true" for a JSON boolean true, so
                // only a true success value goes on to the session path.
                if (!kd.optString("success").equals("true")) {
                    String error = kd.optString("message", "");
                    if (!error.isEmpty() && getContainer(null) != null) {
                        Snackbar snackbar = Snackbar.make(getContainer(null), error, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                    return;
                }
                // getString throws JSONException when uid or token is absent; the catch logs it
                // and returns before anything is saved.
                String uid = kd.getString("uid");
                String token = kd.getString("token");
                LicenseManager.getInstance().saveSession(new Credentials(uid, token, Credentials.AccountType.User));
            } catch (JSONException e) {
                Logger.log(e);
                return;
            }
            throw null;
        }
    }
}

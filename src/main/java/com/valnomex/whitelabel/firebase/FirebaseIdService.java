/*
 * Keeps the latest non-empty messaging token in a static field that getToken reads, and tells the
 * account manager each time the token changes.
 */
package com.valnomex.whitelabel.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.AccountManager;
import unnamed.Logger;

public class FirebaseIdService extends FirebaseMessagingService {

    public static String token;

    public static String getToken() {
        return token;
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        // Null or empty tokens are ignored, so the previous token stays in place.
        if (!TextUtils.isEmpty(newToken)) {
            token = newToken;
            AccountManager.getInstance().onTokenChanged();
            Logger.log("FirebaseId: " + (token == null ? "null" : token));
        }
    }
}

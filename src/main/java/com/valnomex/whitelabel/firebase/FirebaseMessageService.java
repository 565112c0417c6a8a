/*
 * Shows incoming push messages as an alert on the activity currently in front, and drops them when
 * there is none. The notification's title and body come first. Only when both are empty, or the
 * message has no notification, does it read a JSON string under the data key "data" and take its
 * title and alert fields.
 */
package com.valnomex.whitelabel.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;

// Android hands MESSAGING_EVENT to one service only: this one, which gets new tokens through
// FirebaseIdService.
public class FirebaseMessageService extends FirebaseIdService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        BaseActivity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (notification != null) {
                String title = notification.getTitle();
                String body = notification.getBody();

                // One non-empty part is enough, so showAlertText may get the other as null or
                // empty. The return skips the data payload.
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(body)) {
                    activity.showAlertText(title, body);
                    return;
                }
            }

            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                String text = data.get("data");

                if (!TextUtils.isEmpty(text)) {
                    try {
                        JSONObject bodyObject = new JSONObject(text);

                        // optString with a null fallback gives null for a missing field, and
                        // TextUtils.isEmpty treats that as empty.
                        String title = bodyObject.optString("title", null);
                        String message = bodyObject.optString("alert", null);
                        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
                            activity.showAlertText(title, message);
                        }
                    } catch (JSONException e) {
                        Logger.d(e);
                    }
                }
            }
        }
    }
}

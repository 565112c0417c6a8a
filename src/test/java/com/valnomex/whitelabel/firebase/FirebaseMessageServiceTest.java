/*
 * Feeds the push service a message whose data field is a JSON object and checks that an alert with
 * its alert text shows over the open activity, and that a new token becomes a request header and
 * starts an account refresh. A second case posts the alert from another thread and finishes the
 * activity before the main looper runs it, so no dialog may appear.
 */
package com.valnomex.whitelabel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valnomex.whitelabel.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AccountManager;
import unnamed.RequestHeaders;

/** J18: a push shows in the open screen; a new token goes to the account. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageServiceTest {
    @Test
    public void pushShownAndTokenHandedOver() {
        // An open activity is needed for the alert to show over.
        Robolectric.buildActivity(BaseActivity.class).setup();
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        Bundle push = new Bundle();
        // The shown message comes from the "alert" key of this JSON string.
        push.putString("data", "{\"title\":\"New issue\",\"alert\":\"Moped 02 is out\"}");
        service.onMessageReceived(new RemoteMessage(push));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Moped 02 is out", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        service.onNewToken("push-token-1");
        assertEquals("push-token-1", RequestHeaders.get("X_VALNOMEX_PUSH_TOKEN"));
        // Read straight after onNewToken, so the refresh must already have begun when that call
        // returns.
        assertTrue(AccountManager.getInstance().isRefreshing());
    }

    @Test
    public void pushForAScreenClosedMeanwhileShowsNothing() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        Bundle push = new Bundle();
        push.putString("data", "{\"title\":\"New issue\",\"alert\":\"Moped 02 is out\"}");
        // pushes arrive off the main thread: the alert is posted, and the screen closes before it runs
        Thread arrival = new Thread(() -> service.onMessageReceived(new RemoteMessage(push)));
        arrival.start();
        // join makes sure the alert has been posted before finish, fixing the order finish first,
        // posted alert second.
        arrival.join();
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog was shown at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}

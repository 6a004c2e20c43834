/*
 * These tests cover Firebase push handling. push builds a MESSAGING_EVENT intent with an optional
 * notification body and an optional "gift" data extra, and runs FCMMessagingService with it. One
 * test checks that a token refresh ends up in getDeviceInfo. The other checks which messages post
 * a notification and how that notification looks.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.synero.soh.FCMInstanceService;
import com.synero.soh.FCMMessagingService;
import com.velverel.lib.RemoteGCMReceiver;
import com.velverel.lib.VelverelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends GameTest {

    private void push(String body, String data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
        if (body != null) intent.putExtra("gcm.notification.body", body);
        if (data != null) intent.putExtra("gift", data);
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tokenRefreshReachesDeviceInfo() throws Exception {
        // Running the instance-id service is expected to store the current token under
        // "fireBaseToken" in the device info JSON.
        Robolectric.buildService(FCMInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String token = new JSONObject(VelverelActivity.getDeviceInfo()).getString("fireBaseToken");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }

    @Test
    public void notificationMessageIsPostedAndReplacedDataOnlyIsNot() {
        ShadowNotificationManager nm = shadowOf(activity.getSystemService(NotificationManager.class));
        push(null, "gems");
        new RemoteGCMReceiver().onReceive(activity, new Intent("com.google.android.c2dm.intent.RECEIVE"));
        // Neither a data-only message nor a RemoteGCMReceiver broadcast posts anything.
        assertEquals(0, nm.size());

        push("first", null);
        push("second", "gems");
        // Two notification messages leave a single notification that shows the second text, so the
        // later one replaces the earlier.
        assertEquals(1, nm.size());
        Notification n = nm.getNotification(0);
        assertEquals("-1", n.getChannelId());
        assertEquals("Koz", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getSmallIcon());
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KozActivity.class.getName(), tap.getComponent().getClassName());
        // The channel "-1" is expected to exist as well as be named on the notification.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("-1"));
    }
}

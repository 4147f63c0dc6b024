/*
 * Covers push messaging. The Firebase device token reaches the server after sign-in or when the
 * token is refreshed, a received notification body is logged, and MainActivity creates the
 * meetings notification channel.
 */
package com.ixveza.teosemployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

public class PushTest extends ServerTest {
    @Test
    public void sendsTheDeviceTokenAfterSignIn() throws Exception {
        signIn(USER, "Anna-2024");
        // With deviceFirebaseToken still unset, sending registers nothing on the server.
        TeosApi.getInstance().sendDeviceToken();
        assertTrue(server.devices.isEmpty()); // no token yet

        // Setting the token directly and then signing in again shows that sign-in itself sends it.
        // The wait allows for the request to finish after signIn returns.
        TeosApi.getInstance().deviceFirebaseToken = "token-1";
        signIn(USER, "Anna-2024");
        waitFor(() -> server.devices.containsKey(USER));
        Map<String, String> device = server.devices.get(USER);
        assertEquals("token-1", device.get("deviceToken"));
        assertEquals(Build.MODEL, device.get("deviceName"));
        assertEquals("Android", device.get("deviceOS"));
    }

    @Test
    public void sendsANewToken() throws Exception {
        signIn(USER, "Anna-2024");
        // Calling onNewToken on a created service plays the part of Firebase handing over a
        // refreshed token to a signed-in app.
        Robolectric.buildService(TeosFirebaseMessagingService.class).create().get().onNewToken("token-2");
        waitFor(() -> server.devices.containsKey(USER));
        assertEquals("token-2", server.devices.get(USER).get("deviceToken"));
    }

    @Test
    public void logsAReceivedMessage() {
        Bundle message = new Bundle();
        // A "gcm.n.e" of "1" makes Firebase treat the bundle as a notification message, so
        // gcm.n.body becomes its notification body.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Meeting in room 4 at 10:00");
        Robolectric.buildService(TeosFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // The service logs under the tag ContentValues, with the body appended straight after
        // "Received message:".
        assertTrue(ShadowLog.getLogsForTag("ContentValues").stream()
                .anyMatch(log -> log.msg.equals("Received message:Meeting in room 4 at 10:00")));
    }

    @Test
    public void makesTheMeetingsChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("TEOS meetings", notifications.getNotificationChannel("teos_employee_meetings").getName().toString());
    }
}

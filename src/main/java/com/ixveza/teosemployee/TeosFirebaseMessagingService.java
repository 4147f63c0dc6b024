/*
 * Handles Firebase messaging callbacks: a refreshed token is stored on the TeosApi singleton and
 * then posted to the server from an AsyncTask, while incoming notifications are only logged.
 */
package com.ixveza.teosemployee;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TeosFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.e("ContentValues", "Refreshed token: " + token);
        TeosApi teosApi = TeosApi.getInstance();
        // If the singleton does not exist yet, the token is dropped and the task below does
        // nothing.
        if (teosApi != null) teosApi.deviceFirebaseToken = token;

        // Send the device token to the TEOS server
        new SendDeviceTokenTask().execute();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Log.e("ContentValues", "Received message:" + notification.getBody());
        }
    }

    /**
     * Runs sendDeviceToken on a background thread because sendPost blocks on network I/O, and it
     * always reports true.
     */
    public class SendDeviceTokenTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... empty) {
            TeosApi teosApi = TeosApi.getInstance();
            if (teosApi != null) teosApi.sendDeviceToken();

            return true;
        }

        protected void onPostExecute(final Void result) {
        }
    }
}

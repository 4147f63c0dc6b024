/*
 * Initializes Firebase when the process starts and keeps the application context in a static
 * field, so code without a Context of its own can still read preferences.
 */
package com.ixveza.teosemployee;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The default FirebaseApp, from the google_app_id settings in res/values
        FirebaseApp.initializeApp(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}

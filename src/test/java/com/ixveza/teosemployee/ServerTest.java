/*
 * Base class for tests that talk to a local TeosManageServer under Robolectric. Before each test
 * it installs the keystore provider, clears the TeosApi singleton and starts the server; after
 * each test it closes the server and the Firebase apps. The helpers build on each other: signIn
 * trusts the server, calls connect and then submits the form. waitFor drives the main looper
 * between its checks.
 */
package com.ixveza.teosemployee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.ixveza.teosemployee.stubs.AndroidKeyStoreStandIn;
import com.ixveza.teosemployee.stubs.TeosManageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Each test starts as a new process of the app, with the TEOS Manage server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static final String USER = "anna@teos.example";
    /**
     * Some tests replace it; stopServer closes whichever server is current.
     */
    TeosManageServer server;

    @Before
    public void startServer() throws Exception {
        // Adds the provider only if none named AndroidKeyStore is registered, so repeated calls
        // across tests are harmless. Keys already generated survive into later tests.
        AndroidKeyStoreStandIn.install();
        ReflectionHelpers.setStaticField(TeosApi.class, "instance", null);
        server = new TeosManageServer(0);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // Removes the FirebaseApp instances, so each test's App.onCreate sets Firebase up afresh.
        FirebaseApp.clearInstancesForTest();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms for up to 20 seconds. It idles the main looper each round so
        // callbacks posted from background work can run. Timing out fails the test.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void trustServer() {
        // Stores the URL after a newline in the app's trusted insecure list. commit, not apply,
        // writes it before the next line runs.
        App.getContext().getSharedPreferences("TEOSEMPLOYEE_PREFS", Context.MODE_PRIVATE).edit()
                .putString("trustedInsecureSSLUrls", "\n" + server.url()).commit();
    }

    MainActivity connect(String address) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.serverUrlField.setText(address);
        activity.findViewById(R.id.connectButton).performClick();
        // Returns once the connect spinner hides, whether connecting succeeded or failed.
        waitFor(() -> activity.connectProgress.getVisibility() != View.VISIBLE);
        return activity;
    }

    MainActivity signIn(String user, String password) throws InterruptedException {
        trustServer();
        MainActivity activity = connect(server.url());
        activity.emailField.setText(user);
        activity.passwordField.setText(password);
        activity.findViewById(R.id.signInButton).performClick();
        // Returns on either outcome: an error label or a started activity.
        waitFor(() -> activity.signInProgressLabel.getVisibility() == View.VISIBLE || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }
}

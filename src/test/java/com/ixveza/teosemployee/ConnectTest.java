/*
 * Drives MainActivity's connect screen against a local TeosManageServer. It covers addresses
 * without a scheme, plain HTTP, a missing server, the insecure-certificate prompt, the
 * change-server button and reconnecting by itself to a remembered server. Trust in the server's
 * certificate comes either from trustServer or from accepting the dialog.
 */
package com.ixveza.teosemployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.ixveza.teosemployee.stubs.TeosManageServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.util.ReflectionHelpers;

public class ConnectTest extends ServerTest {
    @Test
    public void connectsToAnAddressWithoutScheme() throws Exception {
        // Without stored trust, the default server's certificate stops connecting at the
        // insecure-server dialog instead of reaching sign-in.
        trustServer();
        MainActivity activity = connect(server.url().substring("https://".length()));
        assertEquals(View.VISIBLE, activity.signInBox.getVisibility());
        assertEquals(View.GONE, activity.connectBox.getVisibility());
        assertEquals("TEOS Manage at " + server.url(), activity.serverUrlLabel.getText().toString());
        assertEquals(View.VISIBLE, activity.changeServerButton.getVisibility());
    }

    @Test
    public void connectsToAPlainHttpServer() throws Exception {
        // Replaces the default server with one built with false, the plain-HTTP case this test
        // needs.
        server.close();
        server = new TeosManageServer(0, false);
        assertEquals(View.VISIBLE, connect(server.url()).signInBox.getVisibility());
    }

    @Test
    public void saysWhenThereIsNoServer() throws Exception {
        MainActivity activity = connect("");
        assertEquals("Must enter the location of a TEOS server first.", activity.connectProgressLabel.getText().toString());
        // Once the server is closed its URL points at nothing, so connecting reports that no TEOS
        // Manage was found there.
        server.close();
        activity = connect(server.url());
        assertEquals("No TEOS Manage found at " + server.url(), activity.connectProgressLabel.getText().toString());
    }

    @Test
    public void allowsAnInsecureServerWhenTheUserSaysSo() throws Exception {
        // No trust is stored yet, so connecting stops on the dialog and the connect box stays up.
        MainActivity activity = connect(server.url());
        assertEquals(View.VISIBLE, activity.connectBox.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Insecure server connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the trust is written before the preference
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String kept = App.getContext().getSharedPreferences("TEOSEMPLOYEE_PREFS", Context.MODE_PRIVATE)
                .getString("trustedInsecureSSLUrls", "");
        assertTrue(kept.contains(server.url()));

        // Connecting again now gets past the certificate and reaches the sign-in box.
        activity.findViewById(R.id.connectButton).performClick();
        waitFor(() -> activity.signInBox.getVisibility() == View.VISIBLE);

        // Clearing the TeosApi singleton and starting a new activity shows that the trust is
        // reloaded from preferences and not only held in memory.
        ReflectionHelpers.setStaticField(TeosApi.class, "instance", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TeosApi.getInstance().getTrustedInsecureSSLUrls().contains(server.url()));
    }

    @Test
    public void changeServerGoesBackToTheConnectBox() throws Exception {
        trustServer();
        MainActivity activity = connect(server.url());
        activity.changeServerButton.performClick();
        assertEquals(View.VISIBLE, activity.connectBox.getVisibility());
        assertEquals(View.GONE, activity.signInBox.getVisibility());
        assertEquals("", activity.serverUrlLabel.getText().toString());
        assertEquals("", activity.connectProgressLabel.getText().toString());
    }

    @Test
    public void connectsByItselfWhenTheServerIsKnown() throws Exception {
        trustServer();
        connect(server.url());
        // A fresh activity fills in the remembered server and connects without a click.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> again.signInBox.getVisibility() == View.VISIBLE);
        assertEquals(server.url(), again.serverUrlField.getText().toString());
    }
}

/*
 * Checks that saved credentials sign the user in again on a fresh start. A changed password drops
 * back to the connect screen with a message. logOut removes the saved password and invalidates the
 * login token on the server.
 */
package com.ixveza.teosemployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class RememberMeTest extends ServerTest {
    /**
     * Imitates a new app start. It drains intents left from the earlier sign-in, clears the
     * TeosApi singleton and stops after create and start, so the signing-in box can be checked
     * before resume.
     */
    MainActivity startAgain() {
        // Empty loop: each call removes one queued intent until none remain, so later checks see
        // only intents from this start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        ReflectionHelpers.setStaticField(TeosApi.class, "instance", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // The signing-in box already shows before resume, while the saved credentials are tried.
        assertEquals(View.VISIBLE, controller.get().signingInBox.getVisibility());
        return controller.resume().visible().get();
    }

    @Test
    public void signsInByItselfOnTheNextStart() throws Exception {
        signIn(USER, "Anna-2024");
        MainActivity activity = startAgain();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The automatic sign-in opens WebViewActivity, just as a manual sign-in does.
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheMessageWhenThePasswordChanged() throws Exception {
        signIn(USER, "Anna-2024");
        // Changing the server's password makes the saved one wrong.
        server.users.put(USER, "Anna-2025");
        MainActivity activity = startAgain();
        // Waits for both the error label and the connect box. isShown also needs every parent of
        // the label to be visible.
        waitFor(() -> activity.signInProgressLabel.isShown() && activity.connectBox.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.signingInBox.getVisibility());
        assertEquals("Incorrect username/password", activity.signInProgressLabel.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logOutForgetsTheCredentialsAndTheToken() throws Exception {
        signIn(USER, "Anna-2024");
        TeosApi api = TeosApi.getInstance();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App.getContext()).contains("TeosPassword"));
        assertTrue(api.logOut());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(App.getContext()).contains("TeosPassword"));
        // The old login token no longer maps to a user on the server.
        assertFalse(server.loginTokens.containsKey(api.loginToken));
    }
}

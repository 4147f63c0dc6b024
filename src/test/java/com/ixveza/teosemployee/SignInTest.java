/*
 * Tests sign-in against the local server. A good password opens WebViewActivity and leaves the
 * login token and ASP.NET cookie in the WebView cookie store. A wrong password or a missing
 * licence shows its message. The forgot-password flow records a reset for a known user and none
 * for an unknown one.
 */
package com.ixveza.teosemployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;

public class SignInTest extends ServerTest {
    @Test
    public void signsInAndOpensTheWebApp() throws Exception {
        MainActivity activity = signIn(USER, "Anna-2024");
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String token = TeosApi.getInstance().loginToken;
        // The server maps the token the app holds back to this user, so the app kept the very
        // token the server issued.
        assertEquals(USER, server.loginTokens.get(token));
        String cookies = CookieManager.getInstance().getCookie(server.url());
        // The cookies are stored for the server URL, so the WebView is already signed in when it
        // loads the page.
        assertTrue(cookies.contains("loginToken=" + token));
        assertTrue(cookies.contains(".AspNet.ApplicationCookie="));
    }

    @Test
    public void refusesAWrongPasswordAndAUserWithoutLicence() throws Exception {
        MainActivity activity = signIn(USER, "wrong");
        assertEquals("Incorrect username/password", activity.signInProgressLabel.getText().toString());

        // With two other users licensed, USER's correct password gets the message that no licences
        // are left.
        server.licensed.add("ben@teos.example");
        server.licensed.add("carl@teos.example");
        activity = signIn(USER, "Anna-2024");
        assertEquals("No more licenses available, please contact your administrator.", activity.signInProgressLabel.getText().toString());
    }

    @Test
    public void sendsAPasswordReset() throws Exception {
        trustServer();
        MainActivity activity = connect(server.url());
        activity.findViewById(R.id.forgotPasswordButton).performClick();
        activity.forgotPasswordEmailField.setText(USER);
        activity.findViewById(R.id.resetPasswordButton).performClick();
        waitFor(() -> activity.resetSentBox.getVisibility() == View.VISIBLE);
        assertEquals(USER, server.passwordResets.get(0));
        activity.findViewById(R.id.resetSentBackButton).performClick();
        assertEquals(View.VISIBLE, activity.signInBox.getVisibility());

        activity.findViewById(R.id.forgotPasswordButton).performClick();
        activity.forgotPasswordEmailField.setText("nobody@teos.example");
        activity.findViewById(R.id.resetPasswordButton).performClick();
        // For an unknown address the spinner goes INVISIBLE rather than GONE, and the form stays
        // open.
        waitFor(() -> activity.forgotPasswordProgress.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, activity.forgotPasswordBox.getVisibility());
        // Still one, so no reset was recorded for the unknown address.
        assertEquals(1, server.passwordResets.size());
    }
}

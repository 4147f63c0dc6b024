/*
 * Drives the app's start screen through connect, sign-in, forgot-password and reset-sent panels,
 * showing one at a time by toggling visibility. Every network call goes through the shared TeosApi
 * object inside an AsyncTask. Its doInBackground calls the API off the main thread, and its
 * onPostExecute calls back into a success or failure method that switches panels. onCreate reads
 * deep-link query parameters into static fields, registers the notification channel and starts a
 * Firebase token send, then either signs in with stored credentials or shows the connect panel.
 * onStart reconnects to a remembered server unless that stored-credential sign-in is running, and
 * a successful sign-in opens WebViewActivity.
 */
package com.ixveza.teosemployee;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate via TeosApi.getInstance; onStart and every task dereference it, so it must
     * be assigned before any of them run.
     */
    TeosApi api;

    ProgressBar connectProgress;
    ProgressBar signInProgress;
    ProgressBar forgotPasswordProgress;
    ConstraintLayout connectBox;
    ConstraintLayout signInBox;
    ConstraintLayout forgotPasswordBox;
    ConstraintLayout resetSentBox;
    ConstraintLayout signingInBox;

    Button changeServerButton;

    EditText serverUrlField;
    EditText emailField;
    EditText passwordField;
    EditText forgotPasswordEmailField;
    TextView serverUrlLabel;
    TextView connectProgressLabel;
    TextView signInProgressLabel;
    Switch signInRememberMeSwitch;

    /**
     * Static, so deep-link values outlive this activity instance; they are overwritten whenever a
     * hierarchical URI arrives, and getQueryParameter gives null when a parameter is absent.
     */
    static String ReceivedDeviceGroupId = "";
    static String ReceivedDeskId = "";


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so when onCreate showed the signing-in panel for a
        // stored-credential login this check skips the auto-connect; otherwise a non-empty stored
        // server URL triggers a reconnect with only the connect panel shown.
        if (!api.serverUrl().equals("") && signingInBox.getVisibility() != View.VISIBLE) {
            connectBox.setVisibility(View.VISIBLE);
            signInBox.setVisibility(View.GONE);
            forgotPasswordBox.setVisibility(View.GONE);
            resetSentBox.setVisibility(View.GONE);
            changeServerButton.setVisibility(View.GONE);
            signingInBox.setVisibility(View.GONE);

            serverUrlField.setText(api.serverUrl());
            // ConnectTask's result chooses between connectSuccess, which moves on to the sign-in
            // panel, and connectFailure.
            new ConnectTask().execute(api.serverUrl());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        // getQueryParameter throws UnsupportedOperationException on an opaque URI, so only
        // hierarchical URIs are read.
        if (data != null && data.isHierarchical()) {
            try {
                // Each parameter is read in its own try, so a failure on the first still lets the
                // second be read.
                ReceivedDeviceGroupId = data.getQueryParameter("id");
                Log.i("TEOSMOBILE", "Deep link DeviceGroupId = " + ReceivedDeviceGroupId);
            }catch (Exception e)
            {
            }
            try {
                ReceivedDeskId = data.getQueryParameter("deskid");
                Log.i("TEOSMOBILE", "Deep link DeskId = " + ReceivedDeskId);
            }catch (Exception e)
            {
            }
        }

        // The view lookups below must follow setContentView, since findViewById searches the
        // inflated layout.
        setContentView(R.layout.activity_main);

        connectProgress = findViewById(R.id.connectProgressBar);
        signInProgress = findViewById(R.id.signInProgressBar);
        connectBox = findViewById(R.id.connectBox);
        signInBox = findViewById(R.id.signInBox);
        changeServerButton = findViewById(R.id.changeServerButton);
        emailField = findViewById(R.id.emailField);
        serverUrlField = findViewById(R.id.serverUrlField);
        passwordField = findViewById(R.id.passwordField);
        serverUrlLabel = findViewById(R.id.serverUrlLabel);
        connectProgressLabel = findViewById(R.id.connectProgressLabel);
        signInProgressLabel = findViewById(R.id.signInProgressLabel);
        forgotPasswordProgress = findViewById(R.id.forgotPasswordProgressBar);
        forgotPasswordEmailField = findViewById(R.id.forgotPasswordEmailField);
        forgotPasswordBox = findViewById(R.id.forgotPasswordBox);
        resetSentBox = findViewById(R.id.ResetSentBox);
        signInRememberMeSwitch = findViewById(R.id.signInRememberMeSwitch);
        signingInBox = findViewById(R.id.SigningInBox);

        // createNotificationChannel repeats this check itself, so this outer check only skips the
        // call on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // The API is fetched before the token listener is added because the listener writes into
        // it; the listener is tied to this activity's lifecycle and runs on the main thread.
        api = TeosApi.getInstance(this);
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    // The token is stored on the shared API and a send starts at once;
                    // loginSuccess starts another send after each sign-in, so the token goes out
                    // both before and after authentication.
                    api.deviceFirebaseToken = instanceIdResult.getToken();
                    new SendDeviceTokenTask().execute();
                }
        });

        try {
            // When stored credentials are found, the signing-in panel replaces the connect panel
            // and LoginAgainTask signs in with them; an exception while reading them falls back to
            // the connect panel, the same as having none.
            if (api.retrieveLoginCredentials(this)) {
                signingInBox.setVisibility(View.VISIBLE);
                connectBox.setVisibility(View.GONE);
                new LoginAgainTask().execute();
            } else {
                signingInBox.setVisibility(View.GONE);
                connectBox.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            signingInBox.setVisibility(View.GONE);
            connectBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Credentials are stored only when the remember-me switch is on; WebViewActivity is started
     * before the panels are reset, and this activity stays in the back stack.
     */
    protected void loginSuccess() {
        Intent intent = new Intent(this, WebViewActivity.class);
        if (signInRememberMeSwitch.isChecked()) {
            api.storeLoginCredentials(this);
        }
        startActivity(intent);

        signInProgressLabel.setText("");
        signInProgressLabel.setVisibility(View.GONE);
        signingInBox.setVisibility(View.GONE);

        // Sends the device token again now that the user is signed in.
        new SendDeviceTokenTask().execute();
    }

    /**
     * Only hides the spinner and shows a generic message; the login tasks may overwrite this label
     * afterwards, as they do for NO_LICENSES.
     */
    protected void loginFailure() {
        signInProgress.setVisibility(View.INVISIBLE);
        signInProgressLabel.setText("Incorrect username/password");
        signInProgressLabel.setVisibility(View.VISIBLE);
    }

    public void signInButtonClick(View view) {
        String username = emailField.getText().toString();
        String password = passwordField.getText().toString();
        signInProgress.setVisibility(View.VISIBLE);
        // Pair carries both strings as one AsyncTask parameter; LoginTask reads first as the
        // username and second as the password.
        new LoginTask().execute(Pair.create(username, password));
    }

    public void forgotPasswordClick(View view) {
        signInBox.setVisibility(View.GONE);
        forgotPasswordBox.setVisibility(View.VISIBLE);
        // Clears any earlier entry each time the panel opens.
        forgotPasswordEmailField.setText("");
    }

    public void resetPasswordClick(View view) {
        forgotPasswordProgress.setVisibility(View.VISIBLE);
        // The spinner stays visible until ResetPasswordTask calls passwordResetSuccess or
        // passwordResetFailure.
        new ResetPasswordTask().execute(forgotPasswordEmailField.getText().toString());
    }


    /**
     * Runs on the main thread from ConnectTask; the label shows api.serverUrl(), the value the API
     * holds after connect, which need not be the typed text.
     */
    protected void connectSuccess() {
        connectBox.setVisibility(View.GONE);
        signInBox.setVisibility(View.VISIBLE);
        connectProgressLabel.setText("");
        connectProgress.setVisibility(View.INVISIBLE);
        // connectButtonClick darkens this button's text while connecting; here it is set back to a
        // light colour.
        changeServerButton.setTextColor(0xFFF7F7F7);
        changeServerButton.setVisibility(View.VISIBLE);
        serverUrlLabel.setText("TEOS Manage at " + api.serverUrl());
    }

    /**
     * Reports the field's current text, which may differ from the URL in flight if the user edited
     * it during the request.
     */
    protected void connectFailure() {
        connectProgressLabel.setText("No TEOS Manage found at " + serverUrlField.getText().toString());
        connectProgress.setVisibility(View.INVISIBLE);
    }

    public void connectButtonClick(View view) {
        connectProgressLabel.setText("");
        // An empty field never starts a ConnectTask; whitespace-only text is not treated as empty
        // and is sent as it stands.
        if (serverUrlField.getText().toString().equals("")) {
            connectProgressLabel.setText("Must enter the location of a TEOS server first.");
        } else {
            connectProgressLabel.setText("Connecting to " + serverUrlField.getText().toString());
            serverUrlLabel.setText("");
            connectProgress.setVisibility(View.VISIBLE);
            changeServerButton.setVisibility(View.VISIBLE);
            changeServerButton.setTextColor(0xFF000000);
            new ConnectTask().execute(serverUrlField.getText().toString());
        }
    }

    /**
     * Only swaps sign-in for connect and clears the labels; the forgot-password and reset-sent
     * panels keep their current visibility.
     */
    public void returnToConnectBox() {
        connectBox.setVisibility(View.VISIBLE);
        signInBox.setVisibility(View.GONE);
        serverUrlLabel.setText("");
        connectProgressLabel.setText("");
        signInProgressLabel.setText("");
        signInProgressLabel.setVisibility(View.GONE);
        // INVISIBLE keeps the button's layout space, unlike the GONE used in onStart.
        changeServerButton.setVisibility(View.INVISIBLE);
    }

    public void passwordResetSuccess() {
        forgotPasswordProgress.setVisibility(View.INVISIBLE);
        forgotPasswordBox.setVisibility(View.GONE);
        resetSentBox.setVisibility(View.VISIBLE);
    }

    public void backToSignIn(View view) {
        resetSentBox.setVisibility(View.GONE);
        forgotPasswordBox.setVisibility(View.GONE);
        signInBox.setVisibility(View.VISIBLE);
        signInProgressLabel.setVisibility(View.GONE);
    }

    /**
     * Only the spinner is hidden; the forgot-password panel stays open with the typed email kept,
     * so the user can retry.
     */
    public void passwordResetFailure() {
        forgotPasswordProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Overload taking a View so the layout can bind it as a click handler; it delegates to the
     * no-argument version that code calls directly.
     */
    public void returnToConnectBox(View view) {
        returnToConnectBox();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "TEOS meetings";
            String description = "Notifications for meetings in TEOS";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notifications posted with this channel ID land in this channel; calling this on
            // every onCreate is harmless because creating a channel whose ID already exists only
            // updates its name and description.
            NotificationChannel channel = new NotificationChannel("teos_employee_meetings", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Takes the server URL as its only argument; api.connect runs on a background thread, and its
     * boolean picks the callback on the main thread.
     */
    class ConnectTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... input) {
            return api.connect(input[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                connectSuccess();
                System.out.println("CONNECT SUCCESS");
            } else {
                connectFailure();
                System.out.println("CONNECT FAILURE");
            }

        }
    }


    class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return api.logOut();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                System.out.println("LOGIN SUCCESS");
                loginSuccess();
            } else {
                System.out.println("LOGIN FAILURE");
                loginFailure();
            }
        }
    }

    /**
     * SUCCESS goes to loginSuccess and every other LoginStatus goes to loginFailure, with
     * NO_LICENSES then replacing the failure message.
     */
    class LoginTask extends AsyncTask<Pair<String, String>, Void, TeosApi.LoginStatus> {

        @Override
        protected TeosApi.LoginStatus doInBackground(Pair<String, String>... input) {
            return api.logIn(input[0].first, input[0].second);
        }

        @Override
        protected void onPostExecute(TeosApi.LoginStatus status) {
            // rememberMe is set before loginSuccess runs, whatever the outcome, so the API already
            // holds the switch state when storeLoginCredentials is called.
            api.rememberMe = signInRememberMeSwitch.isChecked();

            if (status == TeosApi.LoginStatus.SUCCESS) {
                System.out.println("LOGIN SUCCESS");
                loginSuccess();
            } else {
                System.out.println("LOGIN FAILURE");
                loginFailure();
                // Runs after loginFailure, so this text overwrites "Incorrect username/password".
                if (status == TeosApi.LoginStatus.NO_LICENSES) {
                    signInProgressLabel.setText("No more licenses available, please contact your administrator.");
                }
            }
        }
    }

    /**
     * Uses the no-argument logIn and is started only after retrieveLoginCredentials returned true
     * in onCreate.
     */
    class LoginAgainTask extends AsyncTask<Void, Void, TeosApi.LoginStatus> {

        @Override
        protected TeosApi.LoginStatus doInBackground(Void... input) {
            return api.logIn();
        }

        @Override
        protected void onPostExecute(TeosApi.LoginStatus status) {
            if (status == TeosApi.LoginStatus.SUCCESS) {
                System.out.println("LOGIN SUCCESS");
                loginSuccess();
            } else {
                System.out.println("LOGIN FAILURE");
                loginFailure();
                if (status == TeosApi.LoginStatus.NO_LICENSES) {
                    signInProgressLabel.setText("No more licenses available, please contact your administrator.");
                }
                // On failure it falls back to the connect panel, so the user can pick a server and
                // sign in by hand.
                signingInBox.setVisibility(View.GONE);
                connectBox.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Takes the email from the forgot-password field as its only argument.
     */
    class ResetPasswordTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... input) {
            return api.resetPassword(input[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                System.out.println("PASSWORD RESET SUCCESS");
                passwordResetSuccess();
            } else {
                System.out.println("PASSWORD RESET FAILURE");
                passwordResetFailure();
            }
        }
    }

    /**
     * It ignores sendDeviceToken's outcome and always returns true.
     */
    public class SendDeviceTokenTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            api.sendDeviceToken();
            return true;
        }
        protected void onPostExecute(final Void v) {
        }
    }
}

/*
 * Singleton client for a TEOS server that holds the server URL, user credentials, login token and
 * session cookie, and sends every request as a form-encoded POST through sendPost. connect must
 * set serverUrl before logIn, logOut, resetPassword or sendDeviceToken can post. Each sendPost
 * also fills loginToken and sessionCookie from Set-Cookie headers and copies every cookie into the
 * WebView cookie store. Credentials persist in the default preferences with the password
 * RSA-encrypted under an Android keystore key, and retrieveLoginCredentials restores them so the
 * no-argument logIn can run again. A separate preferences file keeps a newline-joined list of
 * server URLs that the user allowed after a handshake failure.
 */
package com.ixveza.teosemployee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class TeosApi {
    /**
     * Created lazily by getInstance(Activity); the no-argument getInstance returns null until that
     * has happened once.
     */
    private static TeosApi      // The single instance can only be created from within the class
            instance;
    public Activity mainActivity;
    public String deviceFirebaseToken = null;
    public boolean rememberMe = true;
    public String loginToken;
    private long lastRequestTime;
    private String sessionCookie; // Cookie to create an authenticated session
    private String username = "";
    private String password = "";
    private String serverUrl = "";
    private List<String> trustedInsecureSSLUrls = new ArrayList<String>(); // URL's of servers that have a insecure certificate that we want to accept
    private static final String KEY_ALIAS = "TeosPassword";
    private static final String LOGIN_TOKEN_NAME = "loginToken";
    private static final String SESSION_COOKIE_NAME = ".AspNet.ApplicationCookie";

    private TeosApi(Activity activity) {
        mainActivity = activity;

        // Read the trusted URL's from preferences
        SharedPreferences preferences = activity.getSharedPreferences("TEOSEMPLOYEE_PREFS", activity.MODE_PRIVATE);
        String insecureTrustedList = preferences.getString("trustedInsecureSSLUrls", "");
        trustedInsecureSSLUrls.addAll(Arrays.asList(insecureTrustedList.split("\n")));
    }

    public void allowInsecureSSLForUrl(String url) {
        // Changes only the in-memory list and does not check for duplicates; the Allow handler in
        // showSSLAlertDialog writes the preference.
        trustedInsecureSSLUrls.add(url);
    }

    public List<String> getTrustedInsecureSSLUrls() {
        return trustedInsecureSSLUrls;
    }

    /**
     * Before any request lastRequestTime is 0, so the result is then the current epoch time in
     * milliseconds.
     */
    public long millisSinceLastRequest() {
        return System.currentTimeMillis() - lastRequestTime;
    }

    public void refreshLastRequestTime() {
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Requires a username, which only a successful logIn or retrieveLoginCredentials sets, plus a
     * server URL and a Firebase token. sendPost blocks on the network, so callers run this off the
     * main thread, and any exception or server status is ignored.
     */
    public void sendDeviceToken() {
        if (!username.equals("") && !serverUrl.equals("") && deviceFirebaseToken != null) {
            Map<String, String> params = new HashMap<>();
            params.put("deviceToken", deviceFirebaseToken);
            params.put("user", username);
            params.put("deviceName", android.os.Build.MODEL);
            params.put("deviceOS", "Android");

            try {
                sendPost("/User/AddPushNotificationDevice", params);
            } catch (Exception exception) { }
        }
    }

    public String serverUrl() {
        return serverUrl;
    }

    /**
     * sendPost installs this factory, together with the hostname verifier below, only for
     * connections to a serverUrl found in trustedInsecureSSLUrls.
     */
    private SSLSocketFactory allTrustingSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) {
                    }
                }
        };

        // Install the all-trusting trust manager
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

        return sslContext.getSocketFactory();
    }

    private HostnameVerifier allTrustingHostnameVerifier() {
        return new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * Must run on the UI thread, so sendPost posts it with runOnUiThread. Choosing Allow adds the
     * URL in memory and appends "\n" + url to the stored string so the constructor reads it on the
     * next start; the request that failed is not retried.
     */
    private void showSSLAlertDialog(String url) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);

        // Set title
        alertDialogBuilder.setTitle("Insecure server connection");
        alertDialogBuilder.setMessage("The server is using an SSL certificate that cannot be verified. Allow insecure connections for this server?")
                .setPositiveButton("Allow",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        TeosApi.getInstance(mainActivity).allowInsecureSSLForUrl(url);

                        // Store the list to the preferences so it remains the next time to open the app
                        SharedPreferences preferences = mainActivity.getSharedPreferences("TEOSEMPLOYEE_PREFS", mainActivity.MODE_PRIVATE);
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        String trustedInsecureUrls = preferences.getString("trustedInsecureSSLUrls", "");
                        prefEditor.putString("trustedInsecureSSLUrls", trustedInsecureUrls + "\n" + url);
                        prefEditor.apply();
                    }
                })
                .setNegativeButton("Cancel",null);

        // Create alert dialog
        alertDialogBuilder.create().show(); // Show it
    }

    /**
     * Blocking POST of urlPath on serverUrl that returns status, header map and body text; a
     * missing server URL raises RuntimeException, and errors other than the handled ones propagate
     * to the caller.
     */
    private Response sendPost(String urlPath, Map<String, String> params) throws Exception {
        // Send a post request (normal response, error response, exception)

        if (serverUrl.equals("")) throw new RuntimeException("No server URL has been given");

        lastRequestTime = System.currentTimeMillis();

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + urlPath).openConnection();

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        // Trust insecure SSL certificates if requested
        if (trustedInsecureSSLUrls.contains(serverUrl)) {
            ((HttpsURLConnection) connection).setHostnameVerifier(allTrustingHostnameVerifier());
            ((HttpsURLConnection) connection).setSSLSocketFactory(allTrustingSocketFactory());
        }

        // Map params to key=value string
        StringBuilder postData = new StringBuilder();
        // HashMap order decides parameter order. Example: {username="a b", password="x&y"} becomes
        // "username=a+b&password=x%26y" (order may be swapped).
        for (Map.Entry<String, String> param : params.entrySet()) { // Add param in the string
            if (postData.length() != 0) postData.append('&');   // If it's not the first param, add an '&'

            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        // Send the parameters in the request body
        byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8); // Convert postData to bytes
        // Takes the UTF-8 byte count, not the character count, because a character such as "é"
        // encodes as two bytes, and it must be set before connect.
        connection.setFixedLengthStreamingMode(postDataBytes.length);   // Set the length of the body to stream

        // Set the content type and user agent header
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Safari/537.36");

        // A handshake failure is not rethrown: the dialog is posted and the method carries on to
        // read the response; other exceptions from connecting or writing reach the caller.
        try {
            // Write to the request connection.getOutputStream()
            connection.connect();
            OutputStream outStream = connection.getOutputStream();
            outStream.write(postDataBytes);
            outStream.flush();
            outStream.close();
        } catch (SSLHandshakeException sslHandshakeException) {
            // Ask the user for help
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSSLAlertDialog(serverUrl);
                }
            });
        }

        // Get the response code and body
        int responseCode = connection.getResponseCode();
        System.out.println("status:" + responseCode);

        // Extract the cookies
        Map<String, List<String>> headerFields = connection.getHeaderFields();

        if (headerFields.containsKey("Set-Cookie")) {
            // Extract login token and session cookie, add the others to the cookie list
            for (String cookieHeader : headerFields.get("Set-Cookie")) {
                // A prefix test, so any cookie whose name begins with "loginToken" is taken as the
                // token.
                if (cookieHeader.startsWith(LOGIN_TOKEN_NAME)) { // Login token
                    // Takes the text between the first '=' and the next ';': "loginToken=abc123;
                    // path=/" gives "abc123". A value that contains '=' is cut at that character.
                    loginToken = cookieHeader.split("=")[1].split(";")[0];
                    System.out.println("Login token received");
                } else if (cookieHeader.startsWith(SESSION_COOKIE_NAME)) {    // Session cookie
                    sessionCookie = cookieHeader.split("=")[1].split(";")[0];
                    System.out.println("Session cookie received");
                } else { // Other cookies
                    System.out.println(cookieHeader);
                }

                // Add cookie to the webview
                CookieManager.getInstance().setCookie(serverUrl, cookieHeader);
            }
        } else {
            System.out.println("No cookies");
        }


        StringBuilder response = new StringBuilder();
        // HttpURLConnection throws FileNotFoundException for statuses such as 404, which leaves
        // the body empty; lines are joined without newline characters.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
                System.out.println(line);
            }
        } catch (FileNotFoundException e) {
            response.append("");
        }

        return new Response(responseCode, headerFields, response.toString());
    }

    /**
     * Not synchronized; the Activity from the first call is kept, and later calls ignore their
     * argument.
     */
    public static TeosApi getInstance(Activity activity) {
        if (instance == null)
            instance = new TeosApi(activity);

        return instance;
    }

    public static TeosApi getInstance() {
        return instance;
    }

    /**
     * The body is checked for "No more licenses" before the token cookie. Username and password
     * are kept only on SUCCESS and cleared on NO_LICENSES and INVALID; when an exception occurs
     * they stay unchanged and FAILED is returned.
     */
    LoginStatus logIn(String user, String pass) {
        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", pass);

        try {
            Response response = sendPost("/account/LoginApp", params);
            Map<String, String> cookies = response.cookies();

            if (response.body().contains("No more licenses")) {
                this.username = "";
                this.password = "";

                return LoginStatus.NO_LICENSES;
            } else if (cookies.containsKey(LOGIN_TOKEN_NAME)) {
                this.loginToken = cookies.get(LOGIN_TOKEN_NAME);
                this.username = user;
                this.password = pass;

                return LoginStatus.SUCCESS;
            } else {
                this.username = "";
                this.password = "";

                return LoginStatus.INVALID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return LoginStatus.FAILED;
    }

    /**
     * Reuses the credentials from the last successful logIn or from retrieveLoginCredentials; if
     * neither ran, it posts empty strings.
     */
    LoginStatus logIn() {
        return logIn(this.username, this.password);
    }

    /**
     * Stored credentials are deleted before the request, so they are gone even if the server call
     * fails. It returns false only when the server answers with a status other than 200, and the
     * in-memory username, password and loginToken stay as they were.
     */
    Boolean logOut() {
        deleteLoginCredentials();

        if (!loginToken.equals("")) {
            Map<String, String> data = new HashMap<>();
            data.put(LOGIN_TOKEN_NAME, loginToken);
            Response response;
            try {
                response = sendPost("/account/LogoutApp", data);
                return response.status() == 200;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // No login token was set or the logout request failed
        return true;
    }


    Boolean connect (String url) {
        // Add https:// and check if the teos server exists

        if (!url.startsWith("https://") && !url.startsWith("http://"))
            this.serverUrl = "https://" + url;
        else
            this.serverUrl = url;

        HashMap<String, String> params = new HashMap<>();
        try {
            Response response = sendPost("/account/LoginApp", params);
            if (response.status() != 404) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True only when the server answers with 200; any other status or an exception gives false.
     */
    Boolean resetPassword(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("emailAddress", email);

        try {
            Response response = sendPost("/account/ForgotPasswordExt", params);

            if (response.status() == 200) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each call generates a new RSA key pair under KEY_ALIAS, replacing the previous one, and
     * encrypts the in-memory password. That password is set only by a successful logIn or
     * retrieveLoginCredentials. The Base64 ciphertext is stored under the same name as the
     * keystore alias, and commit writes synchronously and reports success.
     */
    public boolean storeLoginCredentials(Context context) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            // Create new key
            Calendar end = Calendar.getInstance();
            // The key's certificate is valid from now until three years later.
            end.add(Calendar.YEAR, 3);
            keyPairGenerator.initialize(
                    new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(KEY_ALIAS)
                            .setSubject(new X500Principal("O=Example Org, C=NL"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(Calendar.getInstance().getTime())
                            .setEndDate(end.getTime())
                            .build());
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            // Encrypt the password
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, keyPair.getPublic(), input.getParameters());
            byte[] vals = input.doFinal(password.getBytes("UTF-8"));

            // Save the key and some user info to the default preferences to create a login session
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(KEY_ALIAS, Base64.encodeToString(vals, Base64.DEFAULT));
            prefsEditor.putString("TeosServerUrlLocal", serverUrl);
            prefsEditor.putString("TeosUsername", username);

            return prefsEditor.commit();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false when no ciphertext is stored, even though the key is fetched first. serverUrl
     * and username are assigned before decryption, so a decryption exception leaves them
     * overwritten while password keeps its old value and false is returned.
     */
    public boolean retrieveLoginCredentials(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key privateKey = keyStore.getKey(KEY_ALIAS, null);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(KEY_ALIAS)) {
                // Retrieve the encrypted password
                byte[] vals = Base64.decode(prefs.getString(KEY_ALIAS, ""), Base64.DEFAULT);

                // Decrypt and retrieve password
                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, privateKey);

                // Store the user credentials such that the session can be normally processed
                this.serverUrl = prefs.getString("TeosServerUrlLocal", "");
                this.username = prefs.getString("TeosUsername", "");
                this.password = new String(output.doFinal(vals), "UTF-8");

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            System.out.println("Crypto exception");
        }

        return false;
    }

    /**
     * Clears only the three preference entries; the keystore key and the in-memory fields remain,
     * and the next storeLoginCredentials replaces the key.
     */
    public boolean deleteLoginCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        SharedPreferences.Editor prefEditor = prefs.edit();

        // Delete all stored data
        prefEditor.remove(KEY_ALIAS);
        prefEditor.remove("TeosServerUrlLocal");
        prefEditor.remove("TeosUsername");

        return prefEditor.commit();
    }

    /**
     * Result of logIn: FAILED means the request threw, while INVALID means the server answered
     * without a login token.
     */
    public enum LoginStatus {
        SUCCESS,
        INVALID,
        FAILED,
        NO_LICENSES // Not logged in because the user has no more licenses

    };

}

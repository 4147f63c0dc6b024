/*
 * Tests WebViewActivity. After sign-in it loads the server URL with JavaScript on, and the page's
 * Android interface starts the scanner. Its WebViewClient proceeds past a certificate error only
 * for a trusted server. Handler records whether the client called proceed or cancel.
 */
package com.ixveza.teosemployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

public class WebViewTest extends ServerTest {
    /**
     * The WebView is the only view set by setContentView, so it is child 0 of
     * android.R.id.content. QRCodeScannerTest uses this too.
     */
    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsTheServerAndOpensTheScannerForThePage() throws Exception {
        // Uses the intent MainActivity started after sign-in, so WebViewActivity starts as it
        // would in the app.
        Intent started = shadowOf(signIn(USER, "Anna-2024")).getNextStartedActivity();
        WebView view = webView(Robolectric.buildActivity(WebViewActivity.class, started).setup().get());
        assertEquals(server.url(), shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());

        ((WebAppInterface) shadowOf(view).getJavascriptInterface("Android")).ScanQrCode();
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QRCodeScanner.class.getName(), scanner.getComponent().getClassName());
    }

    @Test
    public void goesPastCertificateErrorsOnlyOnAllowedServers() throws Exception {
        trustServer();
        connect(server.url());
        // Built with no intent and with RequestedUrl unset, so it loads the server URL. Only its
        // client is used below.
        WebView view = webView(Robolectric.buildActivity(WebViewActivity.class).setup().get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A certificate for localhost. Only the error's URL decides the outcome.
        SslCertificate certificate = new SslCertificate("localhost", "localhost", (Date) null, null);

        Handler allowed = new Handler();
        // Same authority as the trusted server but with a path added, so the client proceeds.
        client.onReceivedSslError(view, allowed, new SslError(SslError.SSL_UNTRUSTED, certificate, server.url() + "/Home"));
        assertTrue(allowed.proceeded && !allowed.cancelled);
        Handler other = new Handler();
        // An untrusted host falls through to the default handling, which cancels.
        client.onReceivedSslError(view, other, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://other.example/Home"));
        assertTrue(other.cancelled && !other.proceeded);
    }

    /**
     * Records which call the client made instead of acting on a connection.
     */
    static class Handler extends SslErrorHandler {
        boolean proceeded, cancelled;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}

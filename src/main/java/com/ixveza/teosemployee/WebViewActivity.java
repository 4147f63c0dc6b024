/*
 * Shows the web app in a full-screen WebView with JavaScript on and a WebAppInterface exposed to
 * pages as "Android". It loads a URL left in RequestedUrl once, or else the TeosApi server URL.
 * Certificate errors are let through only for servers on TeosApi's trusted insecure list.
 */
package com.ixveza.teosemployee;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Read and then cleared in onCreate, so a scanned link opens in one activity only and later
     * starts fall back to the server URL.
     */
    static String RequestedUrl; // Set by the QR code scanner

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Go on only for a server the user allowed insecure connections to
                String server = Uri.parse(error.getUrl()).getAuthority();
                for (String url : TeosApi.getInstance().getTrustedInsecureSSLUrls()) {
                    if (server.equals(Uri.parse(url).getAuthority())) {
                        handler.proceed();
                        return;
                    }
                }
                // The default WebViewClient handling cancels the load.
                super.onReceivedSslError(view, handler, error);
            }
        });

        String url = RequestedUrl != null ? RequestedUrl : TeosApi.getInstance().serverUrl();
        RequestedUrl = null;
        webView.loadUrl(url);
    }
}

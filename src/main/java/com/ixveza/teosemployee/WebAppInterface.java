/*
 * Exposes a native method to JavaScript in a WebView, so a page can open the QR code scanner
 * activity.
 */
package com.ixveza.teosemployee;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    Activity refActivity;

    WebAppInterface(Activity activity) {
        this.refActivity = activity;
    }

    /**
     * The annotation makes the method callable from page script, and such calls arrive on a
     * WebView background thread.
     */
    @JavascriptInterface
    public void ScanQrCode() {
        // Open a barcode / QR code scanner

        Intent intent = new Intent(App.getContext(), QRCodeScanner.class);
        // Starting the activity from App.getContext() instead of refActivity needs this flag
        // whenever that context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }
}

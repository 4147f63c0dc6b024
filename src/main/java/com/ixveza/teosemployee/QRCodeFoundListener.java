/*
 * Callbacks reporting a decoded QR string, or a frame without one.
 */
package com.ixveza.teosemployee;

public interface QRCodeFoundListener {
    void onQRCodeFound(String _qrCode);
    void qrCodeNotFound();
}

/*
 * Decodes a QR code from each frame that CameraX hands in and reports either the decoded text or a
 * miss to the listener. Only the luminance plane is given to ZXing. Every frame is closed whatever
 * the outcome, so CameraX can deliver the next one.
 */
package com.ixveza.teosemployee;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

public class QRCodeImageAnalyzer implements ImageAnalysis.Analyzer {
    private final QRCodeFoundListener listener;

    public QRCodeImageAnalyzer(QRCodeFoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        try {
            // The first plane holds the luminance
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // Copies the bytes from the buffer's position to its limit into a plain array, which
            // ZXing needs.
            byte[] luminance = new byte[buffer.remaining()];
            buffer.get(luminance);

            // The row stride is passed as the data width and the crop as the image width, so any
            // padding at the end of each row is skipped. For example, a stride of 336 with a width
            // of 320 leaves 16 bytes per row unread.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, plane.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            // Only a ReaderException (not found, checksum or format) leads to qrCodeNotFound. Any
            // other exception escapes, after the frame is closed.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            listener.onQRCodeFound(text);
        } catch (ReaderException e) {
            listener.qrCodeNotFound();
        } finally {
            // Runs even when decoding throws. Without it the frame is not released and CameraX
            // stops feeding the analyzer.
            image.close();
        }
    }
}

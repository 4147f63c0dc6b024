/*
 * Scans QR codes with the back camera and opens the decoded text in WebViewActivity. onCreate
 * starts fetching the CameraX provider and asks for camera permission. Once permission is granted,
 * startCamera waits for the provider and binds a preview plus an image analysis use case to this
 * activity's lifecycle. The analyzer's listener puts the first decoded string in
 * WebViewActivity.RequestedUrl, starts that activity and finishes this one. QrCodeFound stops
 * later frames from launching it again.
 */
package com.ixveza.teosemployee;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class QRCodeScanner extends AppCompatActivity {
    /**
     * Request code that onRequestPermissionsResult checks to match its result to this request.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 0;

    private PreviewView previewView;

    /**
     * Requested in onCreate before permission is known, so the provider can load while the
     * permission dialog is open.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Set on the first decoded code; frames that decode again before the activity finishes skip
     * the launch.
     */
    public boolean QrCodeFound = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcodecamera);

        previewView = findViewById(R.id.activity_main_previewView);

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        requestCamera();
    }

    private void requestCamera() {
        // Starts the camera at once when permission is already held; otherwise the outcome arrives
        // in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // A cancelled dialog yields an empty grantResults array, which this length check
            // treats as a denial; on denial the activity stays open without a preview.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startCamera() {
        // The listener runs on the main executor after the future completes, so get() returns
        // without blocking and the Toast is shown on the UI thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindCameraPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Toast.makeText(this, "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCameraPreview(@NonNull ProcessCameraProvider cameraProvider) {
        // COMPATIBLE makes PreviewView render through a TextureView instead of a SurfaceView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so each analysis
        // works on the newest frame.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        // The analyzer runs on the main executor, so the listener callbacks can start activities
        // and call finish directly.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), new QRCodeImageAnalyzer(new QRCodeFoundListener() {
            @Override
            public void onQRCodeFound(String _qrCode) {
                if (!QrCodeFound) {
                    Log.i ("QRCODE", "Found: " + _qrCode);
                    // RequestedUrl is static, so the decoded text reaches WebViewActivity through
                    // it and not through the intent.
                    WebViewActivity.RequestedUrl = _qrCode;
                    Intent intent = new Intent(App.getContext(), WebViewActivity.class);
                    startActivity(intent);
                }
                // finish runs on every call, including repeated ones, since later frames can still
                // decode before the activity is gone.
                QrCodeFound = true;
                finish();
            }

            @Override
            public void qrCodeNotFound() {

            }
        }));

        // Binding to this activity's lifecycle lets CameraX stop the camera when the activity
        // stops or is destroyed, so no explicit unbind is needed.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }
}
